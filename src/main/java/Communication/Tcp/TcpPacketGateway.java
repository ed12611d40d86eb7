/*
 * Runs the device end of a TCP link as a server. Each logical channel listens on its own port,
 * accepts one client, and then exchanges packets framed by a 6-byte header: a start signature, a
 * 24-bit little-endian length, and two end signature bytes. Listener threads loop through
 * InitializeSocketInternal and RecieveDataFromClient, pass each received packet to the
 * IDataListener or answer pings, and re-open the port when the link drops. Outgoing packets go
 * through Send, SendHeader and SendData; request/answer exchanges borrow reverse sockets from
 * ReverseSocketPool and retry while the link is down. Shared SocketInfo objects hold each
 * channel's streams, buffers and connected flag, and sends lock on them.
 */
package Communication.Tcp;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.Helper;

import Communication.DataPacket;
import Communication.DataReceivedEventObject;
import Communication.IDataListener;
import Communication.IPacketGateway;
import Communication.IQuickCommandSerializerFactory;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Function;

public class TcpPacketGateway implements IPacketGateway {
    /**
     * One thread per listening channel. It keeps re-opening its port after every lost connection
     * until StopListening is called or a Throwable ends it.
     */
    protected class ClientDataExchanger extends Thread {
        private boolean __StopListening;
        private final SocketInfoWithListener __SocketInfo;

        public ClientDataExchanger(SocketInfoWithListener socketInfo) {
            super("ClientDataExchanger: " + socketInfo.Port());
            __SocketInfo = socketInfo;
        }

        protected void StopListening() {
            // Checked only between received packets, so a thread blocked in a read stops only
            // after that read returns.
            __StopListening = true;
        }

        @Override
        public void run() {
            try {
                boolean isSocketConnected;
                do {
                    System.gc();
                    // Blocks until a client connects, and the server socket is closed again once
                    // that one client is accepted.
                    InitializeSocketInternal(__SocketInfo);
                    isSocketConnected = true;
                    // ConnectionEstablished fires only from a thread that finds every channel
                    // counted by IsConnected already up.
                    if (IsConnected()) {
                        __DataListener.ConnectionEstablished();
                    }
                    // RecieveDataFromClient returns false only when the link must be rebuilt, and
                    // true keeps reading the same socket. Leaving this loop through StopListening
                    // leaves isSocketConnected true, which ends the outer loop and the thread; a
                    // lost link instead goes round to another accept.
                    while (__StopListening != true && isSocketConnected) {
                        isSocketConnected = RecieveDataFromClient(__SocketInfo);
                    }

                    // When a channel from the listener list loses its client, the reverse sockets
                    // are shut down too, so the pool's links drop along with it.
                    if (!isSocketConnected && __SocketWithListenerList.IsSocketInList(__SocketInfo)) {                                    
                        __ReverseSocketPool.ShutdownSockets();                        
                    }
                } while (!isSocketConnected);
            } catch (Throwable ex) {
               // Any failure, including one from opening the port, ends the thread after logging.
               AtolaLogger.WriteError(ex);
            }
        }
    }

    /**
     * Two-byte request and reply payloads of the ping channel. A request equal to one of the two
     * data arrays is answered with its paired answer array.
     */
    private static final byte[] PING_ANSWER = new byte[]{-46, -8};
    private static final byte[] PING_DATA = new byte[]{-96, -48};
    private static final byte[] PING_ANSWER_ISCSI = new byte[]{-61, -79};
    private static final byte[] PING_DATA_ISCSI = new byte[]{-79, -61};


    /**
     * Largest chunk per write, the data buffer size of large sockets, and the receive buffer size
     * requested for them.
     */
    private static final int MAX_BUFFER_SIZE = 2098152;
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * Header layout: byte 0 is the start signature, bytes 1 to 3 hold the packet length
     * little-endian, and bytes 4 and 5 are the end signatures.
     */
    private static final byte HEADER_SIZE = 6;
    private static final byte HEADER_SIGNATURE_START = (byte) (256 - 96);
    private static final byte HEADER_SIGNATURE_END_1 = (byte) (256 - 48);
    private static final byte HEADER_SIGNATURE_END_2 = (byte) (256 - 16);
    private final SocketInfoWithListener __NotifySocketInfo;
    private final SocketInfoWithListener __GPIOSocketInfo;
    private final SocketInfoWithListener __InformationSocketInfo;
    private final SocketInfoWithListener __PingSocketInfo;    
    /**
     * Data channels whose threads are also started by Listen. A lost client on any of them shuts
     * down the reverse sockets.
     */
    public final SocketList __SocketWithListenerList;
    /**
     * Pool of reverse sockets used for request/answer exchanges and large transfers. Each send
     * borrows one through Allocate or GetLarge.
     */
    private final ReverseSocketPool __ReverseSocketPool;
    /**
     * Reused buffer for GPIO packets, cleared at the start of every GPIO ReceiveData call, so only
     * the GPIO thread may touch it.
     */
    private final ByteArrayList __GPIOCache;
    private final IDataListener __DataListener;    
    /**
     * Keeps multi-line log entries from different channel threads together.
     */
    private final Object __LogLock = new Object();

    public TcpPacketGateway(IDataListener dataListener, IQuickCommandSerializerFactory quickCommandSerializerFactory) {

        __DataListener = dataListener;
        __SocketWithListenerList =
                new SocketList(4440, 8, quickCommandSerializerFactory);
        __ReverseSocketPool = new ReverseSocketPool(quickCommandSerializerFactory);
        // Each fixed channel gets its own port, an unconnected Socket until a client is accepted,
        // and its own formatter from the factory.
        __GPIOSocketInfo = new SocketInfoWithListener(4333, new Socket(), quickCommandSerializerFactory.Create());
        __NotifySocketInfo = new SocketInfoWithListener(4777, new Socket(), quickCommandSerializerFactory.Create());
        __InformationSocketInfo = new SocketInfoWithListener(4888, new Socket(), quickCommandSerializerFactory.Create());
        __PingSocketInfo = new SocketInfoWithListener(4999, new Socket(), quickCommandSerializerFactory.Create());
        __GPIOCache = new ByteArrayList(DEFAULT_BUFFER_SIZE, false);
    }

    /**
     * Opens the channel's port, waits for one client, then stores the accepted socket with its
     * streams and buffers in socketInfo. This must run before any read or send on the channel.
     */
    private void InitializeSocketInternal(SocketInfo socketInfo) throws IOException {
        byte[] dataBuffer;

        final int port = socketInfo.Port();

        AtolaLogger.Write("Start socket initialization on Port => " + port);

        final ServerSocket serverSocket = new ServerSocket(port);
        // Relative weights: bandwidth ranks above latency, which ranks above connection time.
        serverSocket.setPerformancePreferences(0, 1, 2);
        serverSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);

        socketInfo.SetServerSocket(serverSocket);

        // ListenInternal closes serverSocket whatever happens, so the port is free for the next
        // InitializeSocketInternal call.
        final Socket socket = ListenInternal(serverSocket);
        // On a failed accept the method returns without touching the socket, streams or buffers
        // already stored in socketInfo.
        if (socket == null) {
            AtolaLogger.WriteInfo("Can't initialization socket on Port => " + port);
            return;
        }

        socketInfo.SetSocket(socket);
        // The four fixed control channels carry small packets and get 8 KB buffers. Every other
        // port is treated as a bulk channel, with MAX_BUFFER_SIZE receive buffers and a doubled
        // send buffer.
        if (port == __NotifySocketInfo.Port() ||
           port == __GPIOSocketInfo.Port() ||
           port == __InformationSocketInfo.Port() ||
           port == __PingSocketInfo.Port()) {

            socketInfo.Socket().setSendBufferSize(DEFAULT_BUFFER_SIZE);
            socketInfo.Socket().setReceiveBufferSize(DEFAULT_BUFFER_SIZE);
            dataBuffer = new byte[DEFAULT_BUFFER_SIZE];
        } else {
            socketInfo.Socket().setSendBufferSize(
                    MAX_BUFFER_SIZE * 2);
            socketInfo.Socket().setReceiveBufferSize(MAX_BUFFER_SIZE);
            // This buffer is the read chunk in ReceiveData and, for large sockets, the staging
            // array for linked-buffer sends, so a linked buffer sent on them must fit in it.
            dataBuffer = new byte[MAX_BUFFER_SIZE];
        }

        socketInfo.SetInputStream(socket.getInputStream());
        socketInfo.SetOutputStream(socket.getOutputStream());
        // One header array per channel, shared by sends and receives on that channel.
        socketInfo.SetHeaderBuffer(new byte[HEADER_SIZE]);
        socketInfo.SetDataBuffer(dataBuffer);

        AtolaLogger.WriteInfo("Socket initialized on Port => " + port);
    }

    /**
     * Encodes a length into the 6-byte header. Only 24 bits fit, so any length with bits 24 to 31
     * set is rejected, and that includes every negative value. Example: 70000 is 0x011170, which
     * gives bytes 1 to 3 = 0x70, 0x11, 0x01.
     */
    private void FillHeader(int dataLength, byte[] headerBuffer) {
        if ((0x000000FF & (dataLength >> 24)) > 0) {
            throw new UnsupportedOperationException("Too large TCP packet length: " + dataLength);
        }
        headerBuffer[0] = HEADER_SIGNATURE_START;
        headerBuffer[1] = (byte) (0x000000FF & (dataLength));
        headerBuffer[2] = (byte) (0x000000FF & (dataLength >> 8));
        headerBuffer[3] = (byte) (0x000000FF & (dataLength >> 16));
        headerBuffer[4] = HEADER_SIGNATURE_END_1;
        headerBuffer[5] = HEADER_SIGNATURE_END_2;
    }

    /**
     * The announced length counts the list bytes plus the linked buffer, matching the two parts
     * SendData writes back to back.
     */
    private void FillHeader(ByteArrayList data, byte[] headerBuffer) {
        int dataSize = data.Size();

        if (data.LinkedBuffer() != null) {
            dataSize += data.LinkedBuffer().Size();
        }

        FillHeader(dataSize, headerBuffer);
    }

    /**
     * Splits a received block holding several framed packets into parsedPackets. A non-negative
     * packetLength means the first header is the one still in headerBuffer, so parsing starts at
     * the first payload. Later headers are copied from bytes over headerBuffer.
     */
    private void ParseMultiplePackets(int packetLength, final byte[] headerBuffer, final byte[] bytes, ArrayList<byte[]> parsedPackets) throws TcpCommunicationException {
        int index = 0;
        try {
            do {
                if (packetLength < 0) {
                    System.arraycopy(bytes, index, headerBuffer, 0, headerBuffer.length);
                    index += headerBuffer.length;
                    ValidateHeaderByte(headerBuffer, 0);
                    ValidateHeaderByte(headerBuffer, 4);
                    ValidateHeaderByte(headerBuffer, 5);

                    // A header that ends exactly at the end of the block adds no packet.
                    if (index == bytes.length) {
                        return;
                    } else if (index > bytes.length) {
                        throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (1)");
                    }
                }

                // For the first packet this reads the length from the header already received;
                // after that, from the header just copied.
                packetLength = GetPacketLength(headerBuffer);
                // Example: with 20 bytes left after a header announcing 30, the block is rejected
                // rather than copied short.
                if (packetLength > bytes.length - index) {
                    throw new TcpCommunicationException("packetLength > remaining bytes. Unable to parse incoming byte data (3)");
                }
                final byte[] onePacket = new byte[packetLength];

                System.arraycopy(bytes, index, onePacket, 0, onePacket.length);
                index += onePacket.length;

                if (index > bytes.length) {
                    throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (2)");
                }

                parsedPackets.add(onePacket);
                // Marks that the next packet starts with its own header inside bytes.
                packetLength = -1;
            } while (index < bytes.length);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Out-of-range copies are logged, and the packets parsed so far stay in parsedPackets.
            AtolaLogger.WriteCritical(e);
        }
    }

    /**
     * Callers hold the socketInfo lock, so concurrent senders can't overwrite the shared header
     * buffer while it is being written.
     */
    private void SendHeader(SocketInfo socketInfo, byte[] data) throws IOException {
        FillHeader(data.length, socketInfo.HeaderBuffer());
        try {
            socketInfo.OutputStream().write(socketInfo.HeaderBuffer());
        } catch (IOException e) {
            // A failed write marks the channel disconnected before rethrowing, so checks based on
            // IsConnected see the loss.
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteCritical(e);
            throw e;
        }
    }

    /**
     * Same as the array overload, but the length includes any linked buffer.
     */
    private void SendHeader(SocketInfo socketInfo, ByteArrayList data) throws IOException {
        FillHeader(data, socketInfo.HeaderBuffer());
        try {
            socketInfo.OutputStream().write(socketInfo.HeaderBuffer());
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteCritical(e);
            throw e;
        }
    }

    /**
     * Reads the header one byte at a time so it can resynchronize. A signature mismatch sends the
     * index back to 0, and the next byte is tested as a new start. Example: a stray byte before
     * the start signature is dropped, and the following six bytes form the header.
     */
    private int ReceiveHeader(SocketInfo socketInfo) throws IOException {

        final byte[] headerBuffer = socketInfo.HeaderBuffer();
        int bufferIndex = 0;

        while (bufferIndex < HEADER_SIZE) {
            int readBytes = socketInfo.InputStream().read(headerBuffer, bufferIndex, 1);

            if (readBytes > 0) {
                bufferIndex = ValidateHeaderByte(headerBuffer, bufferIndex);
            } else {
                // End of stream, or a zero-byte read, is treated as the client having closed the
                // link.
                socketInfo.UnsetConnectedNow();
                throw new IOException("Connection with client was lost");
            }
        }

        int packetLength = GetPacketLength(headerBuffer);
        return packetLength;
    }

    /**
     * Rebuilds the 24-bit little-endian length from bytes 1 to 3. Masking with 0xFF keeps sign
     * extension out, so the result is always between 0 and 16777215.
     */
    private int GetPacketLength(final byte[] bytes) {
        return (bytes[1] & 0x00FF)
                | (bytes[2] & 0xFF) << 8
                | (bytes[3] & 0xFF) << 16;
    }

    /**
     * Returns the next index to fill: index + 1 when the byte fits its position, or 0 when a
     * signature byte is wrong. Bytes 1 to 3 are length bytes and always pass.
     */
    private int ValidateHeaderByte(final byte[] headerBuffer, final int index) {
        final byte b = headerBuffer[index];

        switch (index) {
            case 0:
                if (b != HEADER_SIGNATURE_START) {
                    return 0;
                }
                break;
            case 1:
            case 2:
            case 3:
                break;
            case 4:
                if (b != HEADER_SIGNATURE_END_1) {
                    return 0;
                }
                break;
            case 5:
                if (b != HEADER_SIGNATURE_END_2) {
                    return 0;
                }
                break;
            default: {
                throw new UnsupportedOperationException("ValidateReadByte: bufferIndex = " + index);
            }
        }
        return index + 1;
    }

    /**
     * Writes dataSize bytes from the start of bytesToSend in chunks of at most MAX_BUFFER_SIZE.
     * Example: 5,000,000 bytes go out as 2098152, 2098152 and 803696. With dataSize 0 the loop
     * still makes one zero-length write.
     */
    private void SendBytes(int dataSize, OutputStream outputStream, final byte[] bytesToSend) throws IOException {
        int sentBytes = 0;

        do {
            int bytesCount = dataSize - sentBytes;
            int size = Math.min(bytesCount, MAX_BUFFER_SIZE);
            outputStream.write(bytesToSend, sentBytes, size);            
            sentBytes += size;
        } while (sentBytes < dataSize);
    }

    /**
     * Writes the whole array as one packet body; its header must already have been sent.
     */
    private void SendData(SocketInfo socketInfo, byte[] data) throws IOException {
        final OutputStream outputStream;
        int dataSize;

        try {
            outputStream = socketInfo.OutputStream();
            dataSize = data.length;
            SendBytes(dataSize, outputStream, data);
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            throw e;
        } finally {
            // The flush runs even after a failure, and an exception thrown here replaces the
            // original one.
            socketInfo.OutputStream().flush();
        }
    }

    /**
     * Writes the list's own bytes, then the linked CopyBuffer contents if there are any, so the
     * body length equals what FillHeader announced.
     */
    private void SendData(SocketInfo socketInfo, ByteArrayList data) throws IOException {
        final OutputStream outputStream = socketInfo.OutputStream();
        final CopyBuffer linkedBuffer = data.LinkedBuffer();

        try {
            final byte[] bytesToSend;
            int dataSize;

            // Fixed lists keep their bytes in FixedCache and others in Array. In both cases only
            // the first Size bytes are sent.
            if (data.IsFixed()) {
                bytesToSend = data.FixedCache();
            } else {
                bytesToSend = data.Array();
            }

            dataSize = data.Size();

            SendBytes(dataSize, outputStream, bytesToSend);

            if (linkedBuffer == null) {
                return;
            }

            final ByteBuffer byteBuffer = linkedBuffer.Buffer();

            if (byteBuffer != null) {
                // Locking the ByteBuffer serializes this copy with other code locking the same
                // buffer. Position is set to 0 before the copy and rewound after it, leaving the
                // buffer ready for the next reader.
                synchronized (byteBuffer) {
                    final byte[] bufferData;
                    byteBuffer.position(0);

                    // Large sockets reuse the channel's DataBuffer, which is MAX_BUFFER_SIZE long.
                    // Other sockets allocate an array of exactly the linked size.
                    if (socketInfo.IsLargeSocket()) {                        
                        bufferData = socketInfo.DataBuffer();
                    } else {
                        bufferData = new byte[linkedBuffer.Size()];
                    }

                    byteBuffer.get(bufferData, 0, linkedBuffer.Size());
                    SendBytes(linkedBuffer.Size(), outputStream, bufferData);
                    byteBuffer.rewind();
                }
            }
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            throw e;
        } catch (UnsupportedOperationException e) {
            // This failure is logged and marks the channel disconnected but is not rethrown, so
            // the caller sees a normal return.
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteCritical(e);
        } finally {
            if (linkedBuffer != null) {
                // SendInternalWithRetry turns this flag off so retries can resend the same linked
                // buffer, and it frees the buffer itself once at the end.
                if (data.FreeLinkedBufferAfterSend()) {
                    CopyBufferManager.Instance().Free(linkedBuffer);
                }
            }
            outputStream.flush();
        }
    }

    private void LogListeningSocket(final ServerSocket serverSocket) {
        synchronized (__LogLock) {
            AtolaLogger.WriteInfo("Listening: " + serverSocket.getLocalPort());
        }
    }

    /**
     * Accept failures leave socket null, so they are not logged here.
     */
    private void LogSocketException(final Socket socket, Exception e) {
        if (socket == null) {
            return;
        }

        synchronized (__LogLock) {
            AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
            AtolaLogger.WriteError(e);
        }
    }

    private void LogSocketExceptionWithLastCommand(SocketInfo socketInfo, Exception e) {
        synchronized (__LogLock) {
            AtolaLogger.WriteInfo(socketInfo.toString());
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Reads exactly packetLength body bytes after a header, in chunks no larger than the channel's
     * data buffer. Example: a 20,000-byte packet on an 8 KB control channel takes reads of up to
     * 8192, 8192 and 3616 bytes. The result is a list because one block may hold several framed
     * packets.
     */
    private ArrayList<byte[]> ReceiveData(SocketInfo socketInfo, int packetLength) throws TcpCommunicationException {
        // ReceiveHeader never returns a negative length. This check rejects the -1 that
        // RecieveDataFromClient passes on after a failed header read.
        if (packetLength < 0) {
            throw new TcpCommunicationException("Invalid packet length: " + packetLength);
        }

        final ByteArrayList allBytes;
        final InputStream inputStream = socketInfo.InputStream();
        final byte[] headerBuffer = socketInfo.HeaderBuffer();
        final byte[] dataBuffer = socketInfo.DataBuffer();
        final boolean isGPIOThread = socketInfo == __GPIOSocketInfo;

        // GPIO reads reuse the shared cache instead of allocating a list per packet.
        if (isGPIOThread) {
            __GPIOCache.Clear();
            allBytes = __GPIOCache;
        } else {
            allBytes = new ByteArrayList(packetLength, false);
        }

        final ArrayList<byte[]> result = new ArrayList<>(1);
        int bytesRead = 0;

        try {
            do {
                // Never asks for more than the packet still needs, so bytes of the next packet
                // stay in the stream.
                int remainedBytes = Math.min(dataBuffer.length, packetLength - bytesRead);
                final int nextBytesRead = inputStream.read(dataBuffer, 0, remainedBytes);

                // End of stream stops reading, and the length check below turns the short read
                // into an error.
                if (nextBytesRead < 0) {
                    break;
                }

                bytesRead += nextBytesRead;
                allBytes.Add(dataBuffer, 0, nextBytesRead);
            } while (bytesRead < packetLength);
        } catch (IOException e) {
            // A read error is logged here and then also ends in the length-mismatch exception
            // below.
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteError(e);
        }

        if (bytesRead != packetLength) {
            throw new TcpCommunicationException("bytesRead != packetLengths:" + bytesRead);
        }

        // The GPIO cache is cleared by the next call, so its bytes are taken with ToArray. Other
        // lists belong to this call alone, so their Array is used directly.
        final byte[] bytes = isGPIOThread ? allBytes.ToArray() : allBytes.Array();

        // A longer array is treated as several framed packets and split; otherwise the array is
        // the single packet.
        if (bytes.length > packetLength) {
            ParseMultiplePackets(packetLength, headerBuffer, bytes, result);
        } else {
            result.add(bytes);
        }

        return result;
    }

    /**
     * Same read loop as ReceiveData, but it returns the raw list for a single answer, with no GPIO
     * cache and no multi-packet split.
     */
    private ByteArrayList ReceiveAnswerData(SocketInfo socketInfo, int packetLength) throws TcpCommunicationException {
        final ByteArrayList allBytes = new ByteArrayList(packetLength, false);
        final byte[] dataBuffer = socketInfo.DataBuffer();

        int bytesRead = 0;
        try {
            do {
                final int remainedBytes = Math.min(dataBuffer.length, packetLength - bytesRead);
                final int nextBytesRead = socketInfo.InputStream().read(dataBuffer, 0, remainedBytes);

                if (nextBytesRead < 0) {
                    break;
                }

                bytesRead += nextBytesRead;
                allBytes.Add(dataBuffer, 0, nextBytesRead);
            } while (bytesRead < packetLength);
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteError(e);
        }

        if (bytesRead != packetLength) {
            throw new TcpCommunicationException("bytesRead != packetLengths:" + bytesRead);
        }

        return allBytes;
    }

    /**
     * Accepts exactly one client and closes the listening socket afterwards, so each reconnect
     * needs a fresh ServerSocket. Returns null when accept fails; an error after accept still
     * returns the accepted socket.
     */
    private Socket ListenInternal(ServerSocket serverSocket) throws IOException {
        Socket socket = null;

        try {
            LogListeningSocket(serverSocket);

            socket = serverSocket.accept();

            AtolaLogger.WriteInfo("Connected: " + serverSocket.getLocalPort());

            // Nagle's algorithm is turned off so small command packets go out without delay.
            SetSocketOptions(socket);

            AtolaLogger.WriteInfo(
                    " Client '" + socket.getInetAddress().toString() +
                            "' connected to port " + socket.getLocalPort());
        } catch (Exception e) {
            LogSocketException(socket, e);
        } finally {
            serverSocket.close();
        }

        return socket;
    }

    private String ToHex(final byte value) {
        return String.format("%02X", value);
    }

    /**
     * Debug trace that logs bytes in hex only for local ports 4650 to 4700, and only when exactly
     * 36 bytes are given.
     */
    private void Dump(String prefix, Socket socket, byte[] bytes, int byteLength) {
        if (socket.getLocalPort() >= 4650 && socket.getLocalPort() <= 4700 && byteLength == 36) {
            final StringBuilder sb = new StringBuilder(prefix + " " + socket.getLocalPort() + ": (" + byteLength + ") ");

            for (int i = 0, size = byteLength; i < size; ++i) {
                sb.append(ToHex(bytes[i])).append(" ");
            }

            AtolaLogger.Write(sb.toString());
        }
    }

    /**
     * With a linked buffer attached, at most the first 40 positions are printed, taken from
     * FixedCache below Size and from the linked buffer beyond it. If the buffer holds more than 40
     * bytes, " ... " and its last 10 bytes follow.
     */
    private void Dump(String prefix, Socket socket, ByteArrayList bytes) {
        if (socket.getLocalPort() >= 4650 && socket.getLocalPort() <= 4700 && bytes.Size() == 36) {
            if (bytes.LinkedBuffer() == null) {
                Dump(prefix, socket, bytes.IsFixed() ? bytes.FixedCache() : bytes.Array(), bytes.Size());
            } else {
                int linkedBufferSize = bytes.LinkedBuffer().Size();
                int totalSize = bytes.Size() + linkedBufferSize;

                final StringBuilder sb = new StringBuilder(prefix + " " + socket.getLocalPort() + ": (" + totalSize + ") ");
                final int size = Math.min(40, linkedBufferSize);

                for (int i = 0; i < size; ++i) {
                    if (bytes.IsFixed() && bytes.Size() > i) {
                        sb.append(ToHex(bytes.FixedCache()[i]));
                    } else {
                        sb.append(ToHex(bytes.LinkedBuffer().Buffer().get(i - bytes.Size())));
                    }

                    sb.append(" ");
                }

                if (linkedBufferSize > 40) {

                    sb.append(" ... ");

                    for (int i = linkedBufferSize - 10; i < linkedBufferSize; ++i) {
                        sb.append(ToHex(bytes.LinkedBuffer().Buffer().get(i))).append(" ");
                    }
                }

                AtolaLogger.Write(sb.toString());
            }
        }
    }

    /**
     * Reads one header and its packets from the channel and dispatches them. Returning false tells
     * ClientDataExchanger to drop the connection and accept again; true keeps reading the same
     * socket.
     */
    private boolean RecieveDataFromClient(final SocketInfoWithListener socketInfo) {
        int packetLength = -1;

        InputStream inputStream = socketInfo.InputStream();
        OutputStream outputStream = socketInfo.OutputStream();
        Socket socket = socketInfo.Socket();

        try {
            if (outputStream == null) {
                throw new IllegalArgumentException("outputStream");
            }

            if (inputStream == null) {
                throw new IllegalArgumentException("inputStream");
            }

            if (socket == null) {
                throw new IllegalArgumentException("socket");
            }

            // The channel counts as connected from the moment a header read begins.
            socketInfo.SetConnectedNow();
            packetLength = ReceiveHeader(socketInfo);

        } catch (SocketTimeoutException e) {
            // A timeout ends the connection only for GPIO. Other channels fall through with
            // packetLength still -1, so ReceiveData throws; the catch below turns that into true,
            // and the socket is read again.
            socketInfo.UnsetConnectedNow();
            LogSocketExceptionWithLastCommand(socketInfo, e);
            if (socketInfo == __GPIOSocketInfo)
                return false;
        } catch (IOException e) {
            // Any other I/O failure ends the connection, including the lost-connection error from
            // ReceiveHeader.
            socketInfo.UnsetConnectedNow();
            LogSocketExceptionWithLastCommand(socketInfo, e);
            return false;
        } catch (ThreadDeath e) {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
            AtolaLogger.WriteInfo(e.getMessage());
        } catch (Exception e) {
            // These failures also fall through with packetLength -1 and end as a logged error with
            // true returned.
            socketInfo.UnsetConnectedNow();
            LogSocketExceptionWithLastCommand(socketInfo, e);
        }

        try {

            final ArrayList<byte[]> bytePackets = ReceiveData(socketInfo, packetLength);

            for (byte[] byteData : bytePackets) {
                if (byteData.length > 0) {
                    // The ping channel answers only the first non-empty packet and then returns.
                    // An unknown payload drops the connection.
                    if (socketInfo == __PingSocketInfo) {
                        if (Arrays.equals(byteData, PING_DATA))
                            return PingAnswer(PING_ANSWER);
                        else if (Arrays.equals(byteData, PING_DATA_ISCSI))
                            return PingAnswer(PING_ANSWER_ISCSI);
                        AtolaLogger.WriteWarning("Wrong ping data");
                        return false;
                    } else if (__DataListener != null) {
                        // Packets from the information channel are flagged so the listener can
                        // tell them apart from those of other channels.
                        final boolean isInformationRequest = socketInfo == __InformationSocketInfo;
                        final DataReceivedEventObject eventObject = new DataReceivedEventObject(socketInfo, byteData, isInformationRequest);
                        __DataListener.DataRecieved(eventObject);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Parsing and listener errors are logged but keep the connection open.
            AtolaLogger.WriteError(e);
            return true;
        }
    }

    /**
     * Send logs I/O failures itself, so only a TcpCommunicationException makes this return false.
     */
    private boolean PingAnswer(byte[] pingAnswer) {
        try {
            Send(__PingSocketInfo, pingAnswer);
            return true;
        } catch (TcpCommunicationException ex) {
            AtolaLogger.WriteError(ex);
            return false;
        }
    }

    /**
     * Reads one answer packet on a reverse socket. Any failure gives null, which SendWithAnswer
     * reports as a lost connection.
     */
    private byte[] ReceiveAnswerFromClient(SocketInfo socketInfo) {
        InputStream inputStream = socketInfo.InputStream();
        OutputStream outputStream = socketInfo.OutputStream();
        Socket socket = socketInfo.Socket();

        try {
            if (outputStream == null) {
                throw new IllegalArgumentException("outputStream");
            }

            if (inputStream == null) {
                throw new IllegalArgumentException("inputStream");
            }

            if (socket == null) {
                throw new IllegalArgumentException("socket");
            }

            final int packetLength = ReceiveHeader(socketInfo);

            return ReceiveAnswerData(socketInfo, packetLength).Array();
        } catch (IOException e) {
            LogSocketExceptionWithLastCommand(socketInfo, e);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
        }

        return null;
    }

    /**
     * Sends on socketInfo, retrying while the link is down. Freeing the linked buffer inside
     * SendData is turned off so each retry resends the same data, and the buffer is freed once in
     * finally whatever the outcome.
     */
    private boolean SendInternalWithRetry(SocketInfo socketInfo, ByteArrayList data) throws TcpCommunicationException {
        try {
            data.SetFreeLinkedBufferAfterSend(false);
            // If not every counted channel is up, the first attempt is skipped and the retry loop
            // takes over.
            boolean hasConnection = IsConnected() && Send(socketInfo, data);

            if (!hasConnection) {
                // The command name is read from the serialized bytes only for the resend log line.
                String commandName = socketInfo.GetFormatter().DeserializeCommandName(data.IsFixed() ? data.FixedCache() : data.Array());
                socketInfo.GetFormatter().Reinitialize();

                AtolaLogger.Write("[Resend] Socket: " + socketInfo.Port() + " command: " + commandName);
                // 120 attempts 100 ms apart give the link roughly 12 seconds to come back before
                // false is returned.
                for (int i = 0; i < 120; i++) {
                    if (IsConnected() && Send(socketInfo, data)) {
                        return true;
                    }
                    Helper.ThreadSleep(100L);
                }
                return false;
            }
            return true;

        } finally {
            if (data.LinkedBuffer() != null) {
                CopyBufferManager.Instance().Free(data.LinkedBuffer());
            }
        }
    }

    /**
     * Applied to accepted sockets: immediate sends and the same bandwidth-first preferences as the
     * server socket.
     */
    private void SetSocketOptions(Socket socket) throws SocketException {
        socket.setTcpNoDelay(true);
        socket.setPerformancePreferences(0, 1, 2);
    }

    /**
     * Shuts down and closes the accepted sockets of the listener-list, notify, GPIO and ping
     * channels, so reads blocked on them fail.
     */
    void ShutdownSockets() throws IOException {
        __SocketWithListenerList.ForEach((f) -> {
            Preconditions.checkNotNull(f);
            ShutdownSocket(f.Socket());
            return null;
        });
        ShutdownSocket(__NotifySocketInfo.Socket());
        ShutdownSocket(__GPIOSocketInfo.Socket());
        ShutdownSocket(__PingSocketInfo.Socket());
    }

    /**
     * Stops the listener-list threads, then the reverse pool, then the four fixed channels.
     * Failures inside the list are logged per channel, so one failure doesn't skip the rest. A
     * failure on a fixed channel propagates and skips the channels after it.
     */
    void Stop() throws InterruptedException, IOException {

        Function<SocketInfoWithListener, Void> stopClientThread = (SocketInfoWithListener socketInfo) -> {
            try {
                socketInfo.StopListener();
            } catch (InterruptedException | IOException ex) {
                AtolaLogger.Write(ex);
            } catch (Exception ex) {
                AtolaLogger.Write(ex);
            }
            return null;
        };

        __SocketWithListenerList.ForEach(stopClientThread);
        __ReverseSocketPool.Stop();
        __NotifySocketInfo.StopListener();
        __GPIOSocketInfo.StopListener();
        __InformationSocketInfo.StopListener();
        __PingSocketInfo.StopListener();
        AtolaLogger.Write("Sockets stopped.");
    }

    /**
     * Frames and writes one packet, and the lock on socketInfo keeps the headers and bodies of
     * concurrent senders from interleaving. I/O failures are logged rather than thrown; SendHeader
     * or SendData has already marked the channel disconnected.
     */
    void Send(SocketInfo socketInfo, byte[] data) throws TcpCommunicationException {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }
        try {
            synchronized (socketInfo) {
                SendHeader(socketInfo, data);
                SendData(socketInfo, data);
            }
        } catch (IOException e) {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Same framing as the array overload, but it reports the outcome: false after an I/O failure,
     * which SendInternalWithRetry uses to keep retrying.
     */
    boolean Send(SocketInfo socketInfo, ByteArrayList data) throws TcpCommunicationException {
        if (data == null)
            throw new IllegalArgumentException("data");
        try {
            synchronized (socketInfo) {
                SendHeader(socketInfo, data);
                SendData(socketInfo, data);
            }
            return true;
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteError(e);
            return false;
        }
    }

    /**
     * Large transfers go to the pool's large socket picked by index, with the same retry rules and
     * no answer read.
     */
    void SendLarge(ByteArrayList data, int index) throws TcpCommunicationException {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        SendInternalWithRetry(__ReverseSocketPool.GetLarge(index), data);
    }

    /**
     * Notifications are serialized with the notify channel's own formatter and sent without
     * waiting for a reply.
     */
    void Notify(DataPacket dataPacket) throws TcpCommunicationException {
        if (dataPacket == null) {
            throw new IllegalArgumentException("dataPacket");
        }

        final byte[] data = __NotifySocketInfo.GetFormatter().Serialize(dataPacket);
        Send(__NotifySocketInfo, data);
    }

    /**
     * Borrows a reverse socket, sends the request with retries and reads one answer. When
     * nameToValidate is non-empty and the answer's command name differs, one more answer is read
     * and returned as it is. The socket goes back to the pool in every case.
     */
    byte[] SendWithAnswer(ByteArrayList data, String nameToValidate) throws TcpCommunicationException, InterruptedException {
        Preconditions.checkNotNull(data);
        byte[] answer;
        SocketInfo reverseSocketInfo;
        final boolean validateAnswer = nameToValidate != null && !nameToValidate.isEmpty();

        reverseSocketInfo = __ReverseSocketPool.Allocate();

        if (reverseSocketInfo == null) {
            throw new TcpCommunicationException("Allocated socket == null");
        }

        try {
            if (SendInternalWithRetry(reverseSocketInfo, data)) {
                answer = ReceiveAnswerFromClient(reverseSocketInfo);
                if (answer != null) {
                    if (!validateAnswer) {
                        return answer;
                    } else {
                        String commandName = reverseSocketInfo.GetFormatter().DeserializeCommandName(answer);
                        if (!nameToValidate.equals(commandName)) {

                            AtolaLogger.Write(String.format("[COMMAND %s)] WRONG ANSWER : %s", nameToValidate, commandName));

                            answer = ReceiveAnswerFromClient(reverseSocketInfo);
                        }
                        return answer;
                    }
                }
            }
            // Reached after a failed send or a missing answer.
            throw new TcpCommunicationException("Connection lost");
        } finally {
            __ReverseSocketPool.Free(reverseSocketInfo);
        }
    }

    void SendWithoutAnswer(ByteArrayList data) throws TcpCommunicationException, InterruptedException {
        Preconditions.checkNotNull(data);

        SocketInfo reverseSocketInfo;
        reverseSocketInfo = __ReverseSocketPool.Allocate();

        if (reverseSocketInfo == null) {
            throw new TcpCommunicationException("Allocated socket == null");
        }

        try {
            if (!SendInternalWithRetry(reverseSocketInfo, data)) {
                throw new TcpCommunicationException("Connection lost");
            }
        } finally {
            __ReverseSocketPool.Free(reverseSocketInfo);
        }
    }

    /**
     * Both addresses come from the GPIO channel's socket. GetRemoteIP returns an empty string
     * until every counted channel is connected.
     */
    final String GetIP() {
        return __GPIOSocketInfo.Socket().getLocalAddress().getHostAddress();
    }

    final String GetRemoteIP() {
        return IsConnected() ? __GPIOSocketInfo.Socket().getInetAddress().getHostAddress() : "";
    }

    /**
     * One-shot setup for a channel without a ClientDataExchanger: accept a client, mark the
     * channel connected, and report ConnectionEstablished once all counted channels are up. Any
     * failure is logged and gives false.
     */
    final boolean InitilizeSocket(SocketInfo socketInfo) {

        try {
            System.gc();
            InitializeSocketInternal(socketInfo);
            socketInfo.SetConnectedNow();
            SetSocketOptions(socketInfo.Socket());
            if (IsConnected())
                __DataListener.ConnectionEstablished();
            return true;
        } catch (Exception ex) {
            AtolaLogger.Write(ex);
            return false;
        }
    }

    /**
     * The information and ping channels are not part of this check, so they can be down while the
     * gateway reports connected.
     */
    public boolean IsConnected() {
        return __GPIOSocketInfo.IsConnected() && __NotifySocketInfo.IsConnected() &&
                __SocketWithListenerList.IsConnected() && __ReverseSocketPool.IsConnected();

    }

    /**
     * Creates the thread but does not start it. It is non-daemon, so a running listener keeps the
     * JVM alive.
     */
    public ClientDataExchanger CreateListeningThread(SocketInfoWithListener socketInfo, int priority) {
        ClientDataExchanger sendReceiveThread =
                new ClientDataExchanger(socketInfo);
        sendReceiveThread.setDaemon(false);
        sendReceiveThread.setPriority(priority);

        return sendReceiveThread;
    }

    /**
     * Starts listening on every channel and connects the reverse pool. The listener list gets
     * NORM_PRIORITY + 3 and GPIO gets NORM_PRIORITY - 2.
     */
    public void Listen() throws TcpCommunicationException, IOException {

        __SocketWithListenerList.ForEach((receiveSocketInfo) -> {
            receiveSocketInfo.Listen(this, Thread.NORM_PRIORITY + 3);
            return null;
        });
        __ReverseSocketPool.Connect(this);
        __NotifySocketInfo.Listen(this, Thread.NORM_PRIORITY);
        __GPIOSocketInfo.Listen(this, Thread.NORM_PRIORITY - 2);
        __PingSocketInfo.Listen(this, Thread.NORM_PRIORITY);
        __InformationSocketInfo.Listen(this, Thread.NORM_PRIORITY);
    }

    /**
     * Shuts down input, then output, then closes. An IOException at any step is logged and skips
     * the remaining steps; a null or closed socket is only logged.
     */
    public static void ShutdownSocket(Socket socket) {
        if (socket == null || socket.isClosed()) {
            AtolaLogger.Write("Socket already closed.");
        } else {
            try {
                
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            } catch (IOException ex) {
                AtolaLogger.Write(ex);
            }
        }
    }
}
