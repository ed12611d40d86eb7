package DalmeTix.IDEBridge;

/**
 * Description of a logical unit that the IDE bridge presents, sent to it with the LUN-info
 * vendor request.
 */
public class LUNData
{
    private final byte[] __Data;

    public LUNData(byte[] data)
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        __Data = data;
    }

    public byte[] Data()
    {
        return __Data;
    }
}
