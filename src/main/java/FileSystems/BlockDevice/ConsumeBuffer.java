/*
 * Feeds a buffer to a consumer in windows of at most step bytes and stops at the first result that
 * the ATADisk read or write check flags.
 */
package FileSystems.BlockDevice;

import DalmeTix.ATADisk;

import java.nio.ByteBuffer;

public class ConsumeBuffer
{
    public interface IConsumer
    {
        public int Consume(ByteBuffer buffer, int stepIndex);
    }

    /**
     * Example: with position 0, limit 5 MiB and step 2 MiB, the consumer sees windows [0,2M),
     * [2M,4M) and [4M,5M) with step indexes 0, 1 and 2. An empty buffer runs no step and returns
     * 0.
     */
    public static int IterateOverByteBuffer(final ByteBuffer base, final int step, final boolean read,
            final IConsumer action)
    {
        int result = 0;
        int curStep = 0;
        int start = base.position();
        final int end = base.limit();

        while (start < end)
        {
            // Narrowing the limit means the consumer sees only the current window. On return the
            // buffer's limit stays at the end of the last window handled.
            base.position(start).limit(start + Math.min(end - start, step));
            result = action.Consume(base, curStep);

            if (read)
            {
                if (ATADisk.CheckDoReadResult(result))
                {
                    return result;
                }
            }
            else
            {
                if (ATADisk.CheckDoWriteResult(result))
                {
                    return result;
                }
            }

            ++curStep;
            // The next window starts at the current limit, not at the position, so windows stay
            // contiguous whatever the consumer did to the position.
            start = base.limit();
        }

        return result;
    }
}
