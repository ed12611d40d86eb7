package DalmeTix.GPIO;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * State of a GPIO unit, parsed from the raw GPIO data bytes.
 */
public class UnitState implements IUnitState {
    /**
     * Byte 1 is write protection, byte 2 power bits, byte 3 fault bits, byte 4 IP reset button.
     * Bytes 5 and 6 hold LED bits for channels 0-7 and 8-15.
     */
    private final byte[] __Data;
    public UnitState(byte[] data) {
        __Data = data;
    }

    @Override
    public byte[] getData() { return __Data; }

    /** Gets whether the target unit is write protected. */
    public boolean getIsWriteProtectionEnabled() { return __Data[1] == 1; }

    /**
     * Gets a boolean value indicating whether the given channels power is enabled.
     * @param channel Channel index
     * @return TRUE if the channel is powered on; FALSE otherwise.
     */
    public boolean GetPower(int channel) { return (__Data[2] >> channel & 0b00000001) == 1; }

    /**
     * Gets a boolean value indicating whether the given channels power has error.
     * @param channel Channel index
     * @return TRUE in case of error; FALSE otherwise.
     */
    public boolean GetPowerFault(int channel) { return (__Data[3] >> channel & 0b00000001) == 1; }

    /**
     * Replaces all channel fault bits at once.
     */
    @Override
    public void SetPowerFault(byte value) { __Data[3] = value; }

    @Override
    public List<IChannelState> GetChannelStates() {
        // Channels 0 to 5, read from bits 0 to 5 of bytes 2 and 3.
        int channelNumbersCount = 6;
        return IntStream.range(0, channelNumbersCount).
                mapToObj(index -> new ChannelState(this, (byte) index)).collect(Collectors.toList());
    }

    /** Gets a boolean value indicating whether the IPReset button is pressed. */
    public boolean GetIpResetButtonState() { return __Data[4] == 1; }

    /**
     * Gets a boolean value indicating whether the given channels led is on.
     * @param channel Channel index
     * @return TRUE if the LED is on; FALSE otherwise.
     */
    public boolean GetLedState(int channel) {
        // Channels from 8 use byte 6; for example, channel 10 reads bit 2 of byte 6.
        return channel >= 8 ?
                (__Data[6] >> (channel % 8) & 0b00000001) == 1 :
                (__Data[5] >> channel & 0b00000001) == 1;
    }
}
