/*
 * Immutable record of one processed imaging block: its disk result, the block, whether it is
 * indented, and a time value. It supports equality so results can be compared or stored in hashed
 * collections.
 */
package MeltaNix.Imaging;

import Common.Block;
import Common.Enums.DiskResult;

import java.util.Objects;

/**
 Result of a processed imaging block.
*/
public class BlockProcessedResult
{
    private final DiskResult __Result;
    private final Block __Block;
    private final boolean __IsIndentedBlock;
    private final long __Time;

    public BlockProcessedResult(DiskResult result, Block block, boolean isIndentedBlock, long time)
    {

        __Result = result;
        __Block = block;
        __IsIndentedBlock = isIndentedBlock;
        __Time = time;

    }

    public DiskResult Result()
    {
        return __Result;
    }

    public Block Block()
    {
        return __Block;
    }

    public boolean IsIndentedBlock()
    {
        return __IsIndentedBlock;
    }

    public long Time()
    {
        return __Time;
    }

    @Override
    public int hashCode()
    {
        // The hash is built from the block's LBA and Count rather than from the Block object. A
        // null block makes this method throw NullPointerException.
        return Objects.hash(__Result, __Block.LBA(), __Block.Count(), __IsIndentedBlock, __Time);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // getClass is used instead of instanceof, so a subclass instance never equals a
        // BlockProcessedResult.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final BlockProcessedResult other = (BlockProcessedResult) obj;
        // DiskResult is an enum, so comparing by identity is enough.
        if (__Result != other.__Result)
        {
            return false;
        }
        // Blocks are compared through Block.equals and may be null on both sides.
        if (!Objects.equals(__Block, other.__Block))
        {
            return false;
        }
        if (__IsIndentedBlock != other.__IsIndentedBlock)
        {
            return false;
        }
        if (__Time != other.__Time)
        {
            return false;
        }
        return true;
    }
}
