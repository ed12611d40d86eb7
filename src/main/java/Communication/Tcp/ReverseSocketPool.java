package Communication.Tcp;

import Common.AtolaLogger;
import Common.Helper;

import Communication.CommunicationConstants;
import Communication.IQuickCommandSerializerFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The sockets on which the unit calls the client: the reverse sockets (from
 * DEFAULT_SERVER_CLIENT_PORT on, as many as the command sockets), which carry a server-to-client
 * command and its answer and are lent to one caller at a time, and the large sockets that carry
 * read data (LARGE_SOCKET_COUNT from DEFAULT_LARGE_PORT on, then ISCSI_LARGE_SOCKET_COUNT from
 * ISCSI_LARGE_DATA_PORT on). The client connects to all of them like to the command sockets; one
 * thread per socket waits for it and, after a shutdown, waits for it again.
 */
public final class ReverseSocketPool {

    private static final int REVERSE_SOCKET_COUNT = CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT;
    /**
     * How long Allocate waits for a free reverse socket: as long as a send waits for the
     * connection (120 tries, 100 ms apart).
     */
    private static final long ALLOCATE_TIMEOUT_MS = 12000L;
    private static final long POLL_MS = 100L;

    private final SocketInfo[] __ReverseSockets;
    private final SocketInfo[] __LargeSockets;
    private final LinkedBlockingQueue<SocketInfo> __FreeReverseSockets = new LinkedBlockingQueue<>();
    private final ArrayList<Thread> __Connectors = new ArrayList<>();
    private volatile boolean __IsStopped;

    public ReverseSocketPool(final IQuickCommandSerializerFactory quickCommandSerializerFactory) {
        if (quickCommandSerializerFactory == null) {
            throw new IllegalArgumentException("quickCommandSerializerFactory");
        }
        __ReverseSockets = new SocketInfo[REVERSE_SOCKET_COUNT];
        for (int i = 0; i < __ReverseSockets.length; i++) {
            __ReverseSockets[i] = new SocketInfo(CommunicationConstants.DEFAULT_SERVER_CLIENT_PORT + i, new Socket(),
                    quickCommandSerializerFactory.Create());
            __FreeReverseSockets.add(__ReverseSockets[i]);
        }
        __LargeSockets = new SocketInfo[CommunicationConstants.LARGE_SOCKET_COUNT + CommunicationConstants.ISCSI_LARGE_SOCKET_COUNT];
        for (int i = 0; i < __LargeSockets.length; i++) {
            final int port = (i < CommunicationConstants.LARGE_SOCKET_COUNT)
                    ? CommunicationConstants.DEFAULT_LARGE_PORT + i
                    : CommunicationConstants.ISCSI_LARGE_DATA_PORT + i - CommunicationConstants.LARGE_SOCKET_COUNT;
            __LargeSockets[i] = new SocketInfo(port, new Socket(), quickCommandSerializerFactory.Create(), true);
        }
    }

    /**
     * Starts waiting for the client on every socket of the pool; returns at once.
     */
    public void Connect(final TcpPacketGateway gateway) {
        if (gateway == null) {
            throw new IllegalArgumentException("gateway");
        }
        for (final SocketInfo socketInfo : AllSockets()) {
            final Thread connector = new Thread(() -> KeepConnected(gateway, socketInfo), "ReverseSocketConnector: " + socketInfo.Port());
            connector.setDaemon(true);
            __Connectors.add(connector);
            connector.start();
        }
    }

    private void KeepConnected(final TcpPacketGateway gateway, final SocketInfo socketInfo) {
        while (!__IsStopped) {
            if (socketInfo.IsConnected() || !gateway.InitilizeSocket(socketInfo)) {
                Helper.ThreadSleep(POLL_MS);
            }
        }
    }

    /**
     * Lends a reverse socket to the caller until Free; null when none came free in time.
     */
    public SocketInfo Allocate() throws InterruptedException {
        return __FreeReverseSockets.poll(ALLOCATE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    public void Free(final SocketInfo socketInfo) {
        if (socketInfo != null) {
            __FreeReverseSockets.add(socketInfo);
        }
    }

    /**
     * The large socket of a large data sender: 0 to 2 for the disk channels, 3 to 5 for iSCSI.
     */
    public SocketInfo GetLarge(final int index) {
        return __LargeSockets[index];
    }

    public boolean IsConnected() {
        for (final SocketInfo socketInfo : AllSockets()) {
            if (!socketInfo.IsConnected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the client's connections, after which each socket waits for the client again.
     */
    public void ShutdownSockets() {
        for (final SocketInfo socketInfo : AllSockets()) {
            socketInfo.UnsetConnectedNow();
            if (socketInfo.Socket().isConnected()) {
                TcpPacketGateway.ShutdownSocket(socketInfo.Socket());
            }
        }
    }

    public void Stop() throws InterruptedException {
        __IsStopped = true;
        ShutdownSockets();
        final SocketInfo[] sockets = AllSockets();
        for (int i = 0; i < __Connectors.size(); i++) {
            while (__Connectors.get(i).isAlive()) {
                try {
                    sockets[i].CloseServerSocket();
                } catch (IOException ex) {
                    AtolaLogger.Write(ex);
                }
                __Connectors.get(i).join(POLL_MS);
            }
        }
        __Connectors.clear();
    }

    private SocketInfo[] AllSockets() {
        final SocketInfo[] result = new SocketInfo[__ReverseSockets.length + __LargeSockets.length];
        System.arraycopy(__ReverseSockets, 0, result, 0, __ReverseSockets.length);
        System.arraycopy(__LargeSockets, 0, result, __ReverseSockets.length, __LargeSockets.length);
        return result;
    }
}
