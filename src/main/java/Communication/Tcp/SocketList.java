package Communication.Tcp;

import Communication.IQuickCommandSerializerFactory;

import java.net.Socket;
import java.util.function.Function;

/**
 * The client's command sockets: count ports in a row from the first one, each with a serializer
 * of its own.
 */
public final class SocketList {

    private final SocketInfoWithListener[] __Sockets;

    public SocketList(final int firstPort, final int count, final IQuickCommandSerializerFactory quickCommandSerializerFactory) {
        if (quickCommandSerializerFactory == null) {
            throw new IllegalArgumentException("quickCommandSerializerFactory");
        }
        __Sockets = new SocketInfoWithListener[count];
        for (int i = 0; i < count; i++) {
            __Sockets[i] = new SocketInfoWithListener(firstPort + i, new Socket(), quickCommandSerializerFactory.Create());
        }
    }

    public boolean IsSocketInList(final SocketInfo socketInfo) {
        for (final SocketInfoWithListener socket : __Sockets) {
            if (socket == socketInfo) {
                return true;
            }
        }
        return false;
    }

    public void ForEach(final Function<SocketInfoWithListener, Void> action) {
        for (final SocketInfoWithListener socket : __Sockets) {
            action.apply(socket);
        }
    }

    /**
     * True when the client is connected on every socket of the list.
     */
    public boolean IsConnected() {
        for (final SocketInfoWithListener socket : __Sockets) {
            if (!socket.IsConnected()) {
                return false;
            }
        }
        return true;
    }
}
