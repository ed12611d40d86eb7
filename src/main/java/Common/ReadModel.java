package Common;

import com.google.common.base.Preconditions;

/**
 * Parameters of a read or read-verify command sent by the client: first LBA, sector count,
 * timeout in milliseconds and whether the 48-bit LBA form of the command is used.
 */
public final class ReadModel
{
    private static final int PARAMETERS_COUNT = 4;

    private final long __Lba;
    private final short __LbaCount;
    private final int __Timeout;
    private final boolean __IsLba48;

    public ReadModel(long lba, short lbaCount, int timeout, boolean isLba48)
    {
        __Lba = lba;
        __LbaCount = lbaCount;
        __Timeout = timeout;
        __IsLba48 = isLba48;
    }

    /**
     * Command parameters in the order { lba (long), lbaCount (short), timeout (int), isLba48
     * (boolean) }.
     */
    public static ReadModel ParseModel(Object[] parameters)
    {
        Preconditions.checkNotNull(parameters, "parameters");
        Preconditions.checkArgument(parameters.length == PARAMETERS_COUNT, "parameters.length != " + PARAMETERS_COUNT);

        return new ReadModel((long) parameters[0], (short) parameters[1], (int) parameters[2], (boolean) parameters[3]);
    }

    public long getLba()
    {
        return __Lba;
    }

    public short getLbaCount()
    {
        return __LbaCount;
    }

    public int getTimeout()
    {
        return __Timeout;
    }

    public boolean isLba48()
    {
        return __IsLba48;
    }
}
