package DalmeTix;

/**
 * A device operation that could not be carried out: a controller or disk that is missing, or an
 * exception raised while a read or write command ran, which is passed on as the cause.
 */
public class ATADeviceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ATADeviceException(String message)
	{
		super(message);
	}

	public ATADeviceException(Throwable cause)
	{
		super(cause);
	}
}
