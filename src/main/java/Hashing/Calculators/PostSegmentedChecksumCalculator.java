/*
 * Hashes incoming sector data into segments whose bounds come from Blocks queued by
 * AddNewBlockToQueue, not from a fixed size. Update clips each incoming range to the current
 * segment and hands each clipped piece to the base worker thread. When a range falls outside the
 * segment, Update stores the finished checksum and takes the next queued Block. Finished segments
 * collect in __Hashes, which FlushHashes drains under __SegmentsMonitor, while the producer waits
 * once more than 500 are pending. CurrentSegment blocks on the queue, so Blocks must be queued
 * before Update reaches a segment boundary.
 */
package Hashing.Calculators;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import Hashing.ChecksumSegment;
import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Calculates checksums of segments taken from a queue of blocks
 */
public final class PostSegmentedChecksumCalculator extends BaseChecksumCalculator implements  ISegmentedChecksumCalculator {

    /**
     * Default max hashes count
     */
    public final int MAX_SEGMENTED_HASHES_COUNT = 100000;
    /**
     * Capacity of the Block queue; addAll throws once more Blocks than this are pending, and
     * AddNewBlockToQueue only writes that exception to the log.
     */
    public final int MAX_BLOCK_SIZE = 100;
    private Block __CurrentSegment = null;

    //--------
    //For chcecksum calculation logic
    private long __MaxSegmentSectorCount;
    //--------
    //For segmented checksum calculation logic
    private final List<ChecksumSegment> __Hashes = new ArrayList<>();
    private final Object __SegmentsMonitor = new Object();
    //--------    
    private ArrayBlockingQueue<Block> __SegmentsToCalculate;
    private long __CurrentSegmentStartLba;
    //--------
    private long __CurrentSegmentSectorCount;
    /**
     * Special buffer, that will contain temporary segments
     */
    private final Queue<ChecksumSegment> __LastUpdatedSegments = new ConcurrentLinkedQueue<>();

    /**
     * If set, then flush hashes was already invoked
     */
    private boolean __WasFinalFlush;
    //--------
    //Current hash count
    private int __HashesCount;
    //--------
    private final int __DeviceSectorSize;
    private boolean __IsFinalBlock;

    /**
     * segmentSize must be at least 2097152 bytes or Preconditions throws IllegalArgumentException.
     * The auto-free flag is then forced to true whatever the argument. The initial sector limit is
     * segmentSize / sectorSize, e.g. 2097152 / 512 = 4096, until StartNextSegment replaces it with
     * a Block's count.
     */
    public PostSegmentedChecksumCalculator(final int hashObjectIndex, final HashType hashType,
                                           final long segmentSize, final int sectorSize,
                                           final boolean autoFreeBufferAfterCalculation) {
        super(hashObjectIndex, hashType, autoFreeBufferAfterCalculation);
        //---------
        Preconditions.checkArgument(segmentSize >= 2097152L);
        //---------
        __AutoFreeCopyBufferAfterUpdate = true;
        //---------
        __MaxSegmentSectorCount = segmentSize / sectorSize;
        __DeviceSectorSize = sectorSize;
        //---------

        __SegmentsToCalculate = new ArrayBlockingQueue<Block>(MAX_BLOCK_SIZE);
    }

    public PostSegmentedChecksumCalculator(final int hashObjectIndex, final HashType hashType,
                                           final long segmentSize, final int sectorSize) {
        this(hashObjectIndex, hashType, segmentSize, sectorSize, true);
    }

    /**
     * The final flag is stored before the Blocks are added, so it describes the whole pending
     * queue.
     */
    public void AddNewBlockToQueue(Queue<Block> blockOfSegments, boolean isFinalBlock) {
        try {
            __IsFinalBlock = isFinalBlock;
            __SegmentsToCalculate.addAll(blockOfSegments);
        } catch (Exception ex) {
            AtolaLogger.Write(ex);
        }
    }

    /**
     * True only when the final Block has been announced and nothing is left queued; Update then
     * returns instead of taking another segment.
     */
    private boolean NextSegmentExists() {
        return __IsFinalBlock && __SegmentsToCalculate.size() == 0;
    }

    /**
     * Takes the queue head lazily, blocking until a Block is available, and records its start LBA;
     * after an interrupt it logs and returns null.
     */
    public Block CurrentSegment() {
        if (__CurrentSegment == null) {
            try {
                __CurrentSegment = __SegmentsToCalculate.take();
                __CurrentSegmentStartLba = __CurrentSegment.LBA();
                return __CurrentSegment;
            }
            catch (InterruptedException e) {
                AtolaLogger.Write(e);
            }
        }
        return __CurrentSegment;
    }

    /**
     * Calculates checksum
     */

    @Override
    public synchronized void Update(final CopyBuffer buffer, final long lba,
                                    final int sectorCount, boolean isError) {

        boolean willBeFreeAutomatically = false;
        try {
            //----------
            Block blockToProcess = new Block(lba, sectorCount);
            // Example: lba 1000 with 256 sectors and a segment starting at 1100 with 512 sectors.
            // The overlap 1100..1255 is hashed from byte offset 100 * 512 = 51200 for 156 * 512
            // bytes, and it ends where the range ends, so the worker frees the buffer and the
            // finally block does not.
            while (blockToProcess.Count() > 0L) {
                //----------
                Block curBlock = Block.Intersect(CurrentSegment(), blockToProcess);
                // No overlap with the current segment: it is closed, and the next queued Block is
                // used only if one is still expected; otherwise the rest of the range is not
                // hashed.
                if (curBlock == null) {
                    boolean isSaved = TryStoreResultsAndUpdateSegment();
                    if (isSaved && !NextSegmentExists()) {
                        StartNextSegment(lba, isError);
                        continue;
                    }
                    return;
                }
                //----------
                willBeFreeAutomatically = curBlock.LastLBA() == blockToProcess.LastLBA();
                //----------
                Update(buffer, (int) (curBlock.LBA() - lba) * __DeviceSectorSize,
                        (int) curBlock.Count() * __DeviceSectorSize, curBlock.LBA(), willBeFreeAutomatically);
                //----------
                __CurrentSegmentSectorCount += curBlock.Count();
                //----------
                blockToProcess = blockToProcess.Slice(curBlock.NextAfterLastLBA());
            }
        } finally {
            if (!willBeFreeAutomatically) {
                CopyBufferManager.Instance().Free(buffer);
            }
        }
    }

    /**
     * add all Added block segments, that,
     * occurs in current calling thread
     */
    private void AddTemporarySegments() {
        //---------
        for (int i = 0; i < __LastUpdatedSegments.size(); i++) {
            AddHash(__LastUpdatedSegments.poll());
        }
    }

    public boolean TryStoreResultsAndUpdateSegment() {
        //---------        
        synchronized (__SegmentsMonitor) {
            if (__CurrentSegmentSectorCount <= 0) {
                return false;
            }
            //---------
            AddHash(new ChecksumSegment(__CurrentSegment.LBA(), __CurrentSegmentSectorCount, GetChecksum()));
            //---------            
            while (__Hashes.size() > 500) {
                // Back-pressure: the timed wait releases __SegmentsMonitor so FlushHashes can
                // drain __Hashes; an interrupt ends the wait early.
                try {
                    __SegmentsMonitor.wait(10);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        //---------
        __CurrentSegmentSectorCount = 0;
        Reset();
        //---------
        return true;
    }

    /**
     * The lba and isError arguments are ignored. Clearing __CurrentSegment makes CurrentSegment
     * take the next queued Block, whose count becomes the sector limit used by
     * MaxPossibleUpdateSize.
     */
    @Override
    public void StartNextSegment(long lba, boolean isError) {
        //---------
        this.__CurrentSegment = null;
        __CurrentSegmentStartLba = CurrentSegment().LBA();
        __MaxSegmentSectorCount = CurrentSegment().Count();
        __CurrentSegmentSectorCount = 0;
        //---------
    }

    /**
     * Only the first final flush with sectors pending appends the open segment, after waiting for
     * the worker. Every call returns the stored segments and empties the list, while __HashesCount
     * keeps counting them.
     */
    @Override
    public ChecksumSegment[] FlushHashes(final boolean isFinalFlush) {
        ChecksumSegment[] result;
        //----------
        synchronized (__SegmentsMonitor) {
            //----------
            if ((__CurrentSegmentSectorCount > 0) && isFinalFlush && !__WasFinalFlush) {
                WaitForHashCalculation();
                //-------------
                AddTemporarySegments();
                //--------------
                AddHash(__CurrentSegmentStartLba, __CurrentSegmentSectorCount, GetChecksum());
                //-------------
                __WasFinalFlush = isFinalFlush;
            }
            //-------------
            result = __Hashes.toArray(new ChecksumSegment[__Hashes.size()]);
            //-------------
            __Hashes.clear();
        }
        //----------
        return result;
    }

    @Override
    public long GetCurrentStartLba() {
        return __CurrentSegmentStartLba;
    }

    private void AddHash(final ChecksumSegment segment) {
        //----------
        __Hashes.add(segment);
        __HashesCount++;
    }

    private void AddHash(final long startLba, final long sectorCount, final String hash) {
        AddHash(new ChecksumSegment(startLba, sectorCount, hash));
    }

    @Override
    public long MaxPossibleUpdateSize() {
        // Example: with 4096 sectors per segment, 99998 hashes so far and 1000 sectors in the open
        // segment, the result is 2 * 4096 - 1000 = 7192.
        return (MAX_SEGMENTED_HASHES_COUNT - __HashesCount) * __MaxSegmentSectorCount - __CurrentSegmentSectorCount;
    }
}
