package DalmeTix.IDEBridge;

/**
 * A failed USB transfer or bridge request of the bulk-only transport.
 */
public class MSCBOTDeviceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MSCBOTDeviceException(String message)
    {
        super(message);
    }
}
