package DalmeTix.GPIO;

/**
 * A GPIO board command that failed: the write or read did not move the whole command, or the
 * reply had a wrong signature or a bad status.
 */
public class GPIOException extends Exception
{
    private static final long serialVersionUID = 1L;

    public GPIOException(String message)
    {
        super(message);
    }
}
