package ComPort;

/**
 * The serial port cannot be used, for example because its device does not exist.
 */
public class SerialPortException extends Exception
{
    private static final long serialVersionUID = 8123305174226155914L;

    public SerialPortException(String message)
    {
        super(message);
    }
}
