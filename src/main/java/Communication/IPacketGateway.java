package Communication;

import Communication.Tcp.TcpCommunicationException;

import java.io.IOException;

/**
 * Transport that frames packets between the unit and the client.
 */
public interface IPacketGateway {

    /**
     * Starts waiting for the client on every socket; returns at once.
     */
    void Listen() throws TcpCommunicationException, IOException;

    boolean IsConnected();
}
