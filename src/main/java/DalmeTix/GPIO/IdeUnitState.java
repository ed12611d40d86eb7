/*
 * Wraps raw GPIO bytes as a one-channel unit: power and fault are bit 0 of bytes 2 and 3, and it
 * lists itself as its only channel.
 */
package DalmeTix.GPIO;

import java.util.ArrayList;
import java.util.List;

public class IdeUnitState implements IChannelState, IUnitState {

    private final byte[] __Data;

    public IdeUnitState(byte[] data) {
        __Data = data;
    }

    @Override
    public byte[] getData() { return __Data; }

    @Override
    public boolean GetPower() { return (__Data[2] & 0b00000001) == 1; }

    @Override
    public boolean GetPowerFault() { return (__Data[3] & 0b00000001) == 1; }

    @Override
    public void SetPower(boolean value) {
        // Switches power through the mediator at index 8, the IDE bridge's GPIO index; the bytes
        // here stay unchanged.
        GPIOMediator.Instance().SetPower(8, value);
    }

    @Override
    public void SetPowerFault(byte value) { __Data[3] = value; }

    @Override
    public List<IChannelState> GetChannelStates() {
        ArrayList<IChannelState> channelStates = new ArrayList<>();
        channelStates.add(this);
        return channelStates;
    }
}
