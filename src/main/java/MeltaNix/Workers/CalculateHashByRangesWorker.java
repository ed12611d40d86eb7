/*
 * Specializes the hash worker to use a PostSegmentedChecksumCalculator, to which callers push
 * queues of blocks through AddBlockToSegmentedCalculator, marking the final one.
 */
package MeltaNix.Workers;

import DalmeTix.ATADisk;

import Common.Block;

import Hashing.CalculateHashContext;
import Hashing.Calculators.ISegmentedChecksumCalculator;
import Hashing.Calculators.PostSegmentedChecksumCalculator;
import Hashing.HashType;

import java.util.Queue;

public class CalculateHashByRangesWorker extends CalculateHashWorker
{

    public CalculateHashByRangesWorker(ATADisk disk, CalculateHashContext context)
    {
        super(disk, context);
    }

    @Override
    protected ISegmentedChecksumCalculator CreateSegmentedCalculator(int hashObjectIndex, HashType hashType,
                                                                     long segmentSize, int sectorSize)
    {
        return new PostSegmentedChecksumCalculator(
                hashObjectIndex,
                hashType,
                segmentSize,
                sectorSize);
    }

    /**
     * The cast succeeds only when __SegmentedCalculator holds a PostSegmentedChecksumCalculator,
     * such as the one CreateSegmentedCalculator returns; anything else throws ClassCastException.
     */
    private PostSegmentedChecksumCalculator SegmentedCalculator()
    {
        return (PostSegmentedChecksumCalculator)__SegmentedCalculator;
    }

    /**
     * isFinalBlock is passed through unchanged to mark the last queue of blocks.
     */
    public void AddBlockToSegmentedCalculator(Queue<Block> blockOfSegments, boolean isFinalBlock)
    {
        SegmentedCalculator().AddNewBlockToQueue(blockOfSegments, isFinalBlock);
    }
}
