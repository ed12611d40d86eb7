package Communication.Tcp;

import Communication.IQuickCommandSerializer;

import java.io.IOException;
import java.net.Socket;

/**
 * A socket on which the client sends commands, with the thread of TcpPacketGateway that waits for
 * the client on it, reads its packets and waits again whenever the connection is lost.
 */
public class SocketInfoWithListener extends SocketInfo {

    /**
     * How long StopListener waits for the thread between two closings of its server socket.
     */
    private static final long STOP_POLL_MS = 100L;

    private volatile TcpPacketGateway.ClientDataExchanger __Listener;

    public SocketInfoWithListener(final int port, final Socket socket, final IQuickCommandSerializer serializer) {
        super(port, socket, serializer);
    }

    public void Listen(final TcpPacketGateway gateway, final int priority) {
        if (gateway == null) {
            throw new IllegalArgumentException("gateway");
        }
        final TcpPacketGateway.ClientDataExchanger listener = gateway.CreateListeningThread(this, priority);
        __Listener = listener;
        listener.start();
    }

    /**
     * Stops the thread and waits for it to end. Closing the socket ends a pending read; the thread
     * then listens again, so its server socket is closed until the thread sees the stop.
     */
    public void StopListener() throws InterruptedException, IOException {
        final TcpPacketGateway.ClientDataExchanger listener = __Listener;
        if (listener == null) {
            return;
        }
        listener.StopListening();
        final Socket socket = Socket();
        if (socket != null) {
            socket.close();
        }
        // On the listener's own thread (a command that stops the unit) there is nothing to wait for.
        while (listener.isAlive() && listener != Thread.currentThread()) {
            CloseServerSocket();
            listener.join(STOP_POLL_MS);
        }
        __Listener = null;
    }
}
