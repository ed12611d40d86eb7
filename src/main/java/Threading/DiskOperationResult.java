/*
 * Immutable result of a disk operation holding either a DiskResult or an ATAResult: each
 * constructor sets one and leaves the other null, so exactly one getter returns a value. Only the
 * two-argument DiskResult constructor records a time; the other two leave it 0.
 */
package Threading;

import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

public final class DiskOperationResult
{
    private final DiskResult __DiskResult;
    private final ATAResult __ATAResult;
    private final long __Time;

    /* Constructors */

    public DiskOperationResult(ATAResult result)
    {
        if (result == null)
            throw new IllegalArgumentException("result");

        __DiskResult = null;
        __ATAResult = result;
        __Time = 0;
    }

    public DiskOperationResult(DiskResult result)
    {
        if (result == null)
            throw new IllegalArgumentException("result");

        __DiskResult = result;
        __ATAResult = null;
        __Time = 0;
    }

    public DiskOperationResult (DiskResult result, long time)
    {
        if (result == null)
            throw new IllegalArgumentException("result");

        __DiskResult = result;
        __ATAResult = null;
        __Time = time;
    }

    /* Methods */

    public DiskResult DiskResult()
    {
        return __DiskResult;
    }

    public ATAResult ATAResult()
    {
        return __ATAResult;
    }

    public long Time()
    {
        return __Time;
    }

}
