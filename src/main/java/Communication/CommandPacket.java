package Communication;

import Common.TransferSource;

/**
 * A command as the routers handle it: the base header (command token, controller, channel and
 * device indexes, exception flag) and its parameters as plain objects. CommandPacketAdapter turns
 * it into a DataPacket for the wire and back.
 */
public final class CommandPacket {

    private final String __CommandName;
    private final byte __ControllerIndex;
    private final byte __ChannelIndex;
    private final byte __DeviceIndex;
    private final boolean __IsException;
    private final Object[] __Parameters;

    public CommandPacket(final String commandName,
                         final byte controllerIndex,
                         final byte channelIndex,
                         final byte deviceIndex,
                         final boolean isException,
                         final Object[] parameters) {
        if (commandName == null) {
            throw new IllegalArgumentException("commandName");
        }
        if (parameters == null) {
            throw new IllegalArgumentException("parameters");
        }
        __CommandName = commandName;
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
        __IsException = isException;
        __Parameters = parameters;
    }

    /**
     * The answer to command: the same header with other parameters.
     */
    public CommandPacket(final CommandPacket command, final Object[] parameters) {
        this(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(),
                command.IsException(), parameters);
    }

    /**
     * A command about the device that source names.
     */
    public CommandPacket(final String commandName, final TransferSource source, final Object[] parameters) {
        this(commandName, source.ControllerIndex(), source.ChannelIndex(), source.DeviceIndex(), false, parameters);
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

    public Object[] Parameters() {
        return __Parameters;
    }
}
