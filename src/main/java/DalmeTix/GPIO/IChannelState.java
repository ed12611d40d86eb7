package DalmeTix.GPIO;

/** Interface for accessing GPIO channel state aspects like - getting and manipulating power. */
public interface IChannelState {
    boolean GetPower();
    boolean GetPowerFault();
    /**
     * The IDE implementation sends the request elsewhere and leaves its own data bytes unchanged.
     */
    void SetPower(boolean value);
}
