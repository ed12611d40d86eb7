package Communication.Tcp;

import Communication.CommunicationException;

/**
 * Failure of the TCP transport: a packet that cannot be framed or read whole, no free reverse
 * socket, or a connection lost while sending.
 */
public class TcpCommunicationException extends CommunicationException {

    private static final long serialVersionUID = -6020416475163529847L;

    public TcpCommunicationException(final String message) {
        super(message);
    }
}
