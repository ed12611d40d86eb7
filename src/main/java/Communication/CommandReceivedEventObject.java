package Communication;

import Communication.Tcp.Request;

import java.util.EventObject;

/**
 * A generic command read from a command or information socket, decoded into its data packet,
 * with the request that its answer goes back through.
 */
public final class CommandReceivedEventObject extends EventObject {

    private static final long serialVersionUID = -2871506359314226573L;

    private final Request __Request;
    private final DataPacket __DataPacket;

    public CommandReceivedEventObject(final Object source, final Request request, final DataPacket dataPacket) {
        super(source);
        if (request == null) {
            throw new IllegalArgumentException("request");
        }
        __Request = request;
        __DataPacket = dataPacket;
    }

    public DataPacket GetDataPacket() {
        return __DataPacket;
    }

    public Request Request() {
        return __Request;
    }
}
