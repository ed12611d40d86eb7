package Communication.Tcp;

import Common.ByteArrayList;

import Communication.DataPacket;

/**
 * One command read from a socket and the answer to it: the command token, the whole payload, the
 * socket it came in on, and the answer once the router has set it, either as a data packet or as
 * ready bytes of a quick command.
 */
public final class Request {

    private final SocketInfoWithListener __SocketInfo;
    private final String __CommandName;
    private final byte[] __CommandData;
    private DataPacket __ResponsePacket;
    private ByteArrayList __Response;

    public Request(final SocketInfoWithListener socketInfo, final String commandName, final byte[] commandData) {
        if (socketInfo == null) {
            throw new IllegalArgumentException("socketInfo");
        }
        if (commandName == null) {
            throw new IllegalArgumentException("commandName");
        }
        if (commandData == null) {
            throw new IllegalArgumentException("commandData");
        }
        __SocketInfo = socketInfo;
        __CommandName = commandName;
        __CommandData = commandData;
    }

    public SocketInfoWithListener SocketInfo() {
        return __SocketInfo;
    }

    public String CommandName() {
        return __CommandName;
    }

    public byte[] CommandData() {
        return __CommandData;
    }

    public DataPacket ResponsePacket() {
        return __ResponsePacket;
    }

    public void SetResponsePacket(final DataPacket responsePacket) {
        __ResponsePacket = responsePacket;
    }

    public ByteArrayList Response() {
        return __Response;
    }

    public void SetResponse(final ByteArrayList response) {
        __Response = response;
    }
}
