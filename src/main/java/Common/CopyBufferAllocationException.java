package Common;

/**
 * Thrown when a copy buffer cannot be allocated, e.g. the pool is not configured or no buffer
 * became free before the allocation timeout.
 */
public class CopyBufferAllocationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CopyBufferAllocationException(String message)
    {
        super(message);
    }
}
