package Communication;

/**
 * A command as it goes over the wire: the base header (command token, controller, channel and
 * device indexes, exception flag) and the typed values of its parameters.
 */
public final class DataPacket {

    private final String __CommandName;
    private final byte __ControllerIndex;
    private final byte __ChannelIndex;
    private final byte __DeviceIndex;
    private final boolean __IsException;
    private final DataValue[] __DataValues;

    public DataPacket(final String commandName,
                      final byte controllerIndex,
                      final byte channelIndex,
                      final byte deviceIndex,
                      final boolean isException,
                      final DataValue[] dataValues) {
        if (commandName == null) {
            throw new IllegalArgumentException("commandName");
        }
        if (dataValues == null) {
            throw new IllegalArgumentException("dataValues");
        }
        __CommandName = commandName;
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
        __IsException = isException;
        __DataValues = dataValues;
    }

    public String CommandName() {
        return __CommandName;
    }

    public byte ControllerIndex() {
        return __ControllerIndex;
    }

    public byte ChannelIndex() {
        return __ChannelIndex;
    }

    public byte DeviceIndex() {
        return __DeviceIndex;
    }

    public boolean IsException() {
        return __IsException;
    }

    public DataValue[] DataValues() {
        return __DataValues;
    }
}
