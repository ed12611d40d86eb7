package Communication.Tcp;

import Communication.BinaryDataFormatter;
import Communication.IQuickCommandSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One of the unit's listening ports and the client connection on it: the server socket waiting
 * for the client, the accepted socket and its streams, the header and data buffers that
 * TcpPacketGateway reads into, whether the connection is up, the socket's own serializer, and the
 * last command token read on it (for the log).
 */
public class SocketInfo {

    private final int __Port;
    private final boolean __IsLargeSocket;
    private final IQuickCommandSerializer __Serializer;
    private volatile Socket __Socket;
    private volatile ServerSocket __ServerSocket;
    private volatile InputStream __InputStream;
    private volatile OutputStream __OutputStream;
    private byte[] __HeaderBuffer;
    private byte[] __DataBuffer;
    private volatile boolean __IsConnected;
    private volatile String __LastCommand = "";

    public SocketInfo(final int port, final Socket socket, final IQuickCommandSerializer serializer) {
        this(port, socket, serializer, false);
    }

    /**
     * @param isLargeSocket true for a socket that carries read data to the client; it sends the
     *                      data of a linked copy buffer through its own data buffer.
     */
    public SocketInfo(final int port, final Socket socket, final IQuickCommandSerializer serializer, final boolean isLargeSocket) {
        if (serializer == null) {
            throw new IllegalArgumentException("serializer");
        }
        __Port = port;
        __Socket = socket;
        __Serializer = serializer;
        __IsLargeSocket = isLargeSocket;
    }

    public int Port() {
        return __Port;
    }

    public boolean IsLargeSocket() {
        return __IsLargeSocket;
    }

    public IQuickCommandSerializer Serializer() {
        return __Serializer;
    }

    public BinaryDataFormatter GetFormatter() {
        return __Serializer.Formatter();
    }

    public Socket Socket() {
        return __Socket;
    }

    public void SetSocket(final Socket socket) {
        __Socket = socket;
    }

    public void SetServerSocket(final ServerSocket serverSocket) {
        __ServerSocket = serverSocket;
    }

    /**
     * Closes the server socket that waits for the client, which ends a pending accept.
     */
    void CloseServerSocket() throws IOException {
        final ServerSocket serverSocket = __ServerSocket;
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    public InputStream InputStream() {
        return __InputStream;
    }

    public void SetInputStream(final InputStream inputStream) {
        __InputStream = inputStream;
    }

    public OutputStream OutputStream() {
        return __OutputStream;
    }

    public void SetOutputStream(final OutputStream outputStream) {
        __OutputStream = outputStream;
    }

    public byte[] HeaderBuffer() {
        return __HeaderBuffer;
    }

    public void SetHeaderBuffer(final byte[] headerBuffer) {
        __HeaderBuffer = headerBuffer;
    }

    public byte[] DataBuffer() {
        return __DataBuffer;
    }

    public void SetDataBuffer(final byte[] dataBuffer) {
        __DataBuffer = dataBuffer;
    }

    public boolean IsConnected() {
        return __IsConnected;
    }

    public void SetConnectedNow() {
        __IsConnected = true;
    }

    public void UnsetConnectedNow() {
        __IsConnected = false;
    }

    void SetLastCommand(final String commandName) {
        __LastCommand = commandName;
    }

    @Override
    public String toString() {
        return "Port: " + __Port + ", connected: " + __IsConnected + ", last command: " + __LastCommand;
    }
}
