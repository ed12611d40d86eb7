package Communication.Tcp;

import Common.AtolaLogger;
import Common.ByteArrayList;
import Common.Helper;

import Communication.BinaryDataFormatter;
import Communication.CommandReceivedEventObject;
import Communication.Crypter;
import Communication.DataPacket;
import Communication.DataReceivedEventObject;
import Communication.ICommandListener;
import Communication.IDataListener;
import Communication.IQuickCommandSerializerFactory;
import Communication.QuickCommandReceivedEventObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The unit's end of the TCP link, one per process. It owns the packet gateway and its sockets,
 * hands each payload the gateway reads to the command listener (first as a quick command; when the
 * listener does not take it, decoded into a data packet as a command, or as an information
 * request when it came on the information socket) and sends the answers, notifications, read
 * data and server-to-client commands.
 */
public final class TcpPacketManager implements IDataListener {

    private static final String[] CHANGE_PASSWORD_COMMAND = new String[] { "chpasswd" };

    private static volatile TcpPacketManager __Instance;

    private final ICommandListener __CommandListener;
    private final TcpPacketGateway __Gateway;

    private TcpPacketManager(final ICommandListener commandListener, final IQuickCommandSerializerFactory quickCommandSerializerFactory) {
        __CommandListener = commandListener;
        __Gateway = new TcpPacketGateway(this, quickCommandSerializerFactory);
    }

    /**
     * Makes the manager that Instance returns, in place of any earlier one, and starts listening
     * for the client.
     */
    public static void Initialize(final ICommandListener commandListener, final IQuickCommandSerializerFactory quickCommandSerializerFactory)
            throws TcpCommunicationException, IOException {
        if (commandListener == null) {
            throw new IllegalArgumentException("commandListener");
        }
        if (quickCommandSerializerFactory == null) {
            throw new IllegalArgumentException("quickCommandSerializerFactory");
        }
        final TcpPacketManager manager = new TcpPacketManager(commandListener, quickCommandSerializerFactory);
        __Instance = manager;
        manager.__Gateway.Listen();
    }

    /**
     * The manager made by the last Initialize; null before the first.
     */
    public static TcpPacketManager Instance() {
        return __Instance;
    }

    @Override
    public void DataRecieved(final DataReceivedEventObject eventObject) {
        final SocketInfoWithListener socketInfo = eventObject.SocketInfo();
        final byte[] byteData = eventObject.GetByteData();
        final BinaryDataFormatter formatter = socketInfo.GetFormatter();
        final String commandName = formatter.DeserializeCommandName(byteData);
        formatter.Reinitialize();
        socketInfo.SetLastCommand(commandName);
        final Request request = new Request(socketInfo, commandName, byteData);

        if (!eventObject.IsInformationRequest()
                && __CommandListener.QuickCommandReceived(new QuickCommandReceivedEventObject(this, request, socketInfo.Serializer()))) {
            return;
        }

        final DataPacket dataPacket;
        try {
            dataPacket = formatter.Deserialize(byteData);
        } catch (ClassNotFoundException ex) {
            AtolaLogger.WriteError(ex);
            return;
        }
        final CommandReceivedEventObject commandEventObject = new CommandReceivedEventObject(this, request, dataPacket);
        if (eventObject.IsInformationRequest()) {
            __CommandListener.InformationRequestReceived(commandEventObject);
        } else {
            __CommandListener.CommandReceived(commandEventObject);
        }
    }

    @Override
    public void ConnectionEstablished() {
        __CommandListener.ConnectionEstablished();
    }

    /**
     * Sends the answer packet of a command back on the socket the command came in on.
     */
    public void Send(final Request request) {
        SendResponsePacket(request);
    }

    /**
     * Sends the answer packet of an information request back on the information socket.
     */
    public void SendInformation(final Request request) {
        SendResponsePacket(request);
    }

    /**
     * Sends the answer packet of a GPIO command back on the socket the command came in on.
     */
    public void SendToGPIO(final Request request) {
        SendResponsePacket(request);
    }

    private void SendResponsePacket(final Request request) {
        final SocketInfoWithListener socketInfo = request.SocketInfo();
        try {
            __Gateway.Send(socketInfo, socketInfo.GetFormatter().Serialize(request.ResponsePacket()));
        } catch (TcpCommunicationException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * Sends the ready answer bytes of a quick command back on the socket the command came in on.
     */
    public void SendQuickCommand(final Request request) {
        SendResponseBytes(request);
    }

    /**
     * Sends the ready answer bytes of a quick GPIO command back on the socket the command came in
     * on.
     */
    public void SendQuickCommandToGPIO(final Request request) {
        SendResponseBytes(request);
    }

    private void SendResponseBytes(final Request request) {
        try {
            __Gateway.Send(request.SocketInfo(), request.Response());
        } catch (TcpCommunicationException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * Sends read data on the large socket with the given index.
     */
    public void SendQuickCommandToLarge(final ByteArrayList data, final int index) {
        try {
            __Gateway.SendLarge(data, index);
        } catch (TcpCommunicationException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    public void Notify(final DataPacket dataPacket) {
        try {
            __Gateway.Notify(dataPacket);
        } catch (TcpCommunicationException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * Sends a command to the client on a reverse socket and returns the client's answer, or null
     * when the wait for it is interrupted.
     */
    public byte[] SendCommandWithAnswer(final ByteArrayList data) throws TcpCommunicationException {
        return SendCommandWithAnswer(data, null);
    }

    /**
     * Like SendCommandWithAnswer(data), but an answer to another command than commandName is
     * skipped once, for the next answer.
     */
    public byte[] SendCommandWithAnswer(final ByteArrayList data, final String commandName) throws TcpCommunicationException {
        try {
            return __Gateway.SendWithAnswer(data, commandName);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void SendCommandWithoutAnswer(final ByteArrayList data) throws TcpCommunicationException {
        try {
            __Gateway.SendWithoutAnswer(data);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new TcpCommunicationException("Interrupted while waiting for a reverse socket");
        }
    }

    public String GetLocalIP() {
        return __Gateway.GetIP();
    }

    /**
     * The client's address, empty while the client is not connected.
     */
    public String GetConnectedUserIP() {
        return __Gateway.GetRemoteIP();
    }

    /**
     * Drops the client's connections on the long-lived sockets (commands, notify, GPIO, ping),
     * after which they wait for the client again.
     */
    public void ResetAllContinuousSockets() {
        try {
            __Gateway.ShutdownSockets();
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    public void Stop() {
        try {
            __Gateway.Stop();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            AtolaLogger.WriteError(ex);
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * Sets root's password to the one in encryptedData, a UTF-8 string encoded like a command
     * token. Root is remounted read-write for chpasswd and read-only again after it. True when
     * chpasswd succeeded.
     */
    public static boolean ChangeRootPassword(final byte[] encryptedData) {
        if (encryptedData == null) {
            throw new IllegalArgumentException("encryptedData");
        }
        final String password = Crypter.Decode(new String(encryptedData, StandardCharsets.UTF_8));
        try {
            Helper.RemountRootRW();
            final Process process = new ProcessBuilder(CHANGE_PASSWORD_COMMAND)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            try (OutputStream input = process.getOutputStream()) {
                input.write(("root:" + password + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return process.waitFor() == 0;
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
            return false;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            Helper.RemountRootRO();
        }
    }
}
