package Communication;

/**
 * Failure of an exchange with the client: a lost connection, a missing or malformed answer, or a
 * class mapping that contradicts an earlier one.
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 3417052791204458210L;

    public CommunicationException(final String message) {
        super(message);
    }
}
