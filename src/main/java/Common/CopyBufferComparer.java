package Common;

import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares the data of read buffers sector by sector: two buffers read from two disks, or a
 * buffer read from a disk with a one-sector pattern. Sector i of the block lies at offset
 * i * sectorSize of each buffer. A buffer whose read did not end Ok cannot match, so the whole
 * block is then reported as unmatched. The pattern buffer carries no read result of its own.
 */
public class CopyBufferComparer
{
    public BlockComparisonResult Compare(CopyBuffer source, CopyBuffer target, Block block, int sectorSize)
    {
        Preconditions.checkNotNull(source, "source");
        Preconditions.checkNotNull(target, "target");

        if (source.IsErrorDiskResult() || target.IsErrorDiskResult())
        {
            return WholeBlockUnmatched(block);
        }

        return CompareSectors(source, target, block, sectorSize);
    }

    /**
     * Compares every sector of the disk buffer with the first sector of the pattern buffer. For an
     * LBA pattern the pattern sector is rewritten before each comparison with the sector's own
     * LBA as ASCII digits followed by zeroes, as Helper.FillByteBufferWithLBANumber writes it.
     */
    public BlockComparisonResult CompareBlockWithPattern(CopyBuffer disk, CopyBuffer pattern, boolean isLBAPattern,
                                                         Block block, int sectorSize)
    {
        Preconditions.checkNotNull(disk, "disk");
        Preconditions.checkNotNull(pattern, "pattern");
        Preconditions.checkNotNull(block, "block");
        Preconditions.checkArgument(sectorSize > 0, "sectorSize <= 0");

        if (disk.IsErrorDiskResult())
        {
            return WholeBlockUnmatched(block);
        }

        ByteBuffer diskData = WholeView(disk);
        ByteBuffer patternData = WholeView(pattern);
        UnmatchedCollector unmatched = new UnmatchedCollector();

        for (int i = 0; i < block.CountAsInt(); i++)
        {
            long lba = block.LBA() + i;

            if (isLBAPattern)
            {
                pattern.Buffer().clear();
                Helper.FillByteBufferWithLBANumber(pattern.Buffer(), lba, 1, sectorSize);
            }

            if (!SectorsEqual(diskData, i * sectorSize, patternData, 0, sectorSize))
            {
                unmatched.Add(lba);
            }
        }

        return unmatched.Result();
    }

    /**
     * Byte comparison of sector i of first with sector i of second for every sector of the block,
     * whatever the buffers' read results are.
     */
    static BlockComparisonResult CompareSectors(CopyBuffer first, CopyBuffer second, Block block, int sectorSize)
    {
        Preconditions.checkNotNull(first, "first");
        Preconditions.checkNotNull(second, "second");
        Preconditions.checkNotNull(block, "block");
        Preconditions.checkArgument(sectorSize > 0, "sectorSize <= 0");

        ByteBuffer firstData = WholeView(first);
        ByteBuffer secondData = WholeView(second);
        UnmatchedCollector unmatched = new UnmatchedCollector();

        for (int i = 0; i < block.CountAsInt(); i++)
        {
            int offset = i * sectorSize;

            if (!SectorsEqual(firstData, offset, secondData, offset, sectorSize))
            {
                unmatched.Add(block.LBA() + i);
            }
        }

        return unmatched.Result();
    }

    private static BlockComparisonResult WholeBlockUnmatched(Block block)
    {
        Preconditions.checkNotNull(block, "block");

        List<Block> blocks = new ArrayList<>(1);
        blocks.add(new Block(block.LBA(), block.Count()));
        return new BlockComparisonResult(blocks);
    }

    /**
     * View of the whole capacity, so the position and limit the buffer's users left behind do not
     * matter.
     */
    private static ByteBuffer WholeView(CopyBuffer buffer)
    {
        ByteBuffer view = buffer.Buffer().duplicate();
        view.clear();
        return view;
    }

    private static boolean SectorsEqual(ByteBuffer first, int firstOffset, ByteBuffer second, int secondOffset, int sectorSize)
    {
        return first.slice(firstOffset, sectorSize).mismatch(second.slice(secondOffset, sectorSize)) == -1;
    }

    /**
     * Joins mismatching LBAs, added in ascending order, into runs of consecutive sectors.
     */
    private static final class UnmatchedCollector
    {
        private final List<Block> __Blocks = new ArrayList<>();
        private long __RunStart = -1;
        private long __RunCount = 0;

        void Add(long lba)
        {
            if (__RunCount > 0 && __RunStart + __RunCount == lba)
            {
                __RunCount++;
                return;
            }

            Flush();
            __RunStart = lba;
            __RunCount = 1;
        }

        private void Flush()
        {
            if (__RunCount > 0)
            {
                __Blocks.add(new Block(__RunStart, __RunCount));
            }
        }

        BlockComparisonResult Result()
        {
            Flush();
            __RunCount = 0;
            return new BlockComparisonResult(__Blocks);
        }
    }
}
