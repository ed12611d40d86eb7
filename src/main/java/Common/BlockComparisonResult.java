package Common;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Outcome of comparing one block of sectors: the runs of sectors that did not match, in LBA
 * order, with neighbouring mismatching sectors joined into one block. An empty array means the
 * whole block matched.
 */
public class BlockComparisonResult
{
    private final Block[] __UnmatchedBlocks;

    public BlockComparisonResult(List<Block> unmatchedBlocks)
    {
        Preconditions.checkNotNull(unmatchedBlocks, "unmatchedBlocks");
        __UnmatchedBlocks = unmatchedBlocks.toArray(new Block[0]);
    }

    public Block[] UnmatchedBlocks()
    {
        return __UnmatchedBlocks;
    }
}
