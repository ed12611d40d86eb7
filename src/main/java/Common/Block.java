package Common;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Range of sectors: first LBA and sector count. Immutable; two blocks are equal when they start at
 * the same LBA and have the same count. The static helpers keep lists of blocks sorted by LBA.
 */
public class Block
{
    private final long __LBA;
    private final long __Count;

    /* Constructors */

    public Block(long lba, long count)
    {
        __LBA = lba;
        __Count = count;
    }

    /* Static Methods */

    /**
     * The block of the same count that starts right after block, e.g. (0, 8) gives (8, 8).
     */
    public static Block Next(Block block)
    {
        Preconditions.checkNotNull(block, "block");
        return new Block(block.NextAfterLastLBA(), block.Count());
    }

    /**
     * Common part of two blocks, null when they do not overlap. E.g. (0, 100) and (90, 20) give
     * (90, 10).
     */
    public static Block Intersect(Block first, Block second)
    {
        Preconditions.checkNotNull(first, "first");
        Preconditions.checkNotNull(second, "second");

        final long start = Math.max(first.LBA(), second.LBA());
        final long end = Math.min(first.NextAfterLastLBA(), second.NextAfterLastLBA());

        if (end <= start)
        {
            return null;
        }

        return new Block(start, end - start);
    }

    /**
     * Inserts block into a list sorted by LBA, after the blocks with the same or a lower LBA.
     *
     * @return index of the inserted block; -1 when nothing was inserted because the block is
     *         empty or already lies within a block of the list
     */
    public static int InsertInSortedList(List<Block> blocks, Block block)
    {
        Preconditions.checkNotNull(blocks, "blocks");
        Preconditions.checkNotNull(block, "block");

        if (block.Count() == 0)
        {
            return -1;
        }

        int index = 0;
        for (final Block current : blocks)
        {
            if (current.Includes(block))
            {
                return -1;
            }

            if (current.LBA() > block.LBA())
            {
                break;
            }

            ++index;
        }

        blocks.add(index, block);
        return index;
    }

    /**
     * Merges the block at index of a list sorted by LBA with its neighbours that overlap or touch
     * it, e.g. (0, 10), (10, 5), (12, 8) become (0, 20).
     *
     * @return index of the merged block
     */
    public static int MergeBlockInCollection(List<Block> blocks, int index)
    {
        Preconditions.checkNotNull(blocks, "blocks");
        Preconditions.checkElementIndex(index, blocks.size(), "index");

        int current = index;

        while (current > 0 && blocks.get(current - 1).NextAfterLastLBA() >= blocks.get(current).LBA())
        {
            blocks.set(current - 1, Union(blocks.get(current - 1), blocks.get(current)));
            blocks.remove(current);
            --current;
        }

        while (current + 1 < blocks.size() && blocks.get(current).NextAfterLastLBA() >= blocks.get(current + 1).LBA())
        {
            blocks.set(current, Union(blocks.get(current), blocks.get(current + 1)));
            blocks.remove(current + 1);
        }

        return current;
    }

    private static Block Union(Block first, Block second)
    {
        final long start = Math.min(first.LBA(), second.LBA());
        final long end = Math.max(first.NextAfterLastLBA(), second.NextAfterLastLBA());
        return new Block(start, end - start);
    }

    /* Methods */

    public long LBA()
    {
        return __LBA;
    }

    /**
     * Same as LBA().
     */
    public long First()
    {
        return __LBA;
    }

    public long Count()
    {
        return __Count;
    }

    /**
     * Count as int; throws ArithmeticException when it does not fit.
     */
    public int CountAsInt()
    {
        return Math.toIntExact(__Count);
    }

    /**
     * Last LBA of the block, LBA() - 1 for an empty block.
     */
    public long LastLBA()
    {
        return __LBA + __Count - 1;
    }

    public long NextAfterLastLBA()
    {
        return __LBA + __Count;
    }

    /**
     * True when other lies completely within this block.
     */
    public boolean Includes(Block other)
    {
        Preconditions.checkNotNull(other, "other");
        return other.LBA() >= __LBA && other.NextAfterLastLBA() <= NextAfterLastLBA();
    }

    /**
     * Part of the block from lba on, e.g. (100, 64) sliced at 132 gives (132, 32). A lba before
     * the block gives the whole block, one at or past its end an empty block at its end.
     */
    public Block Slice(long lba)
    {
        final long start = Math.min(Math.max(lba, __LBA), NextAfterLastLBA());
        return new Block(start, NextAfterLastLBA() - start);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Block))
        {
            return false;
        }
        final Block other = (Block) obj;
        return __LBA == other.__LBA && __Count == other.__Count;
    }

    @Override
    public int hashCode()
    {
        return 31 * Long.hashCode(__LBA) + Long.hashCode(__Count);
    }

    /**
     * E.g. "Block (2048, 256)".
     */
    @Override
    public String toString()
    {
        return "Block (" + __LBA + ", " + __Count + ")";
    }
}
