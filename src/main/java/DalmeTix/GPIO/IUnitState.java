/*
 * Exposes a unit's raw state bytes, power-fault byte and channel states.
 */
package DalmeTix.GPIO;

import java.util.List;

public interface IUnitState {
    byte[] getData();
    void SetPowerFault(byte value);
    List<IChannelState> GetChannelStates();
}
