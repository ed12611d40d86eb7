/*
 * Hashes a stream of sector ranges into consecutive segments of at most segmentSize / sectorSize
 * sectors, recording each finished segment's start LBA, sector count and checksum. Update runs on
 * the caller's thread: it decides where the current segment starts, closes it through
 * StartNextSegment on a gap, a full segment or an error, and hands the base worker only the
 * sectors that still fit. When a range overflows, the worker's UpdateByteBuffer closes the segment
 * itself, queues it in __LastUpdatedSegments and hashes the remainder as the start of the next
 * segment. A later Update moves those queued segments into __Hashes, which FlushHashes drains.
 * With saveRevertion, each Update first snapshots position, digest state and hash count so that
 * UndoUpdate can roll it back.
 */
package Hashing.Calculators;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import Hashing.ChecksumSegment;
import Hashing.DigestState;
import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Calculator that will calculate checksums, segmented
 */
public class SegmentedChecksumCalculator extends BaseChecksumCalculator implements ISegmentedChecksumCalculator {

    /**
     * Default max hashes count
     */
    public final int MAX_SEGMENTED_HASHES_COUNT = 100000;
    //--------
    //For chcecksum calculation logic
    private final long __MaxSegmentSectorCount;
    //--------
    //For segmented checksum calculation logic
    private final List<ChecksumSegment> __Hashes = new ArrayList<ChecksumSegment>();
    /**
     * Guards __Hashes between Update, the move of worker-queued segments and FlushHashes; the
     * timed wait in StartNextSegment releases it so a flush can get in.
     */
    private final Object __SegmentsMonitor = new Object();
    //--------
    private long __CurrentSegmentStartLba;
    //--------
    private long __CurrentSegmentSectorCount;
    //--------
    //For save-revertion calculation logic
    private final boolean __SaveRevertion;
    /**
     * Snapshot written by SetRevertion and restored by UndoUpdate.
     */
    private long __RevertSectorCount;
    private long __RevertLba;
    private DigestState __RevertState;
    private int __RevertHashesCount;

    /**
     * Sectors of the current Update that did not fit in the open segment; Update sets this count,
     * and the worker consumes and zeroes it in AdditionalUpdateByteBuffer.
     */
    private int __AdditionalUpdateSectorCount;
    /**
     * Set when a segment is started because of an error; while set, Update drops incoming data
     * until a non-error update at or after the segment start clears it.
     */
    private boolean __CurrentSegmentHasErrors;
    /**
     * The segment start is 0 until the first Update pins it to that update's lba.
     */
    private boolean __IsFirstUpdate = true;
    /**
     * Special buffer, that will contain temporary segments
     */
    private final Queue<ChecksumSegment> __LastUpdatedSegments = new ConcurrentLinkedQueue<ChecksumSegment>();
    private final int __DeviceSectorSize;
    /**
     * Allocated with 2097152 bytes on the first overflow; it holds the remainder of a buffer while
     * that remainder is hashed as the next segment.
     */
    private CopyBuffer __TemporaryBuffer;
    /**
     * If set, then flush hashes was already invoked
     */
    private boolean __WasFinalFlush;
    /**
     * Current hash count
     */
    private int __HashesCount;

    /**
     * segmentSize must be at least 2097152 bytes; with 512-byte sectors that gives 4096 sectors
     * per segment. SetRevertion takes the first snapshot, so without saveRevertion UndoUpdate
     * returns to this empty state.
     */
    public SegmentedChecksumCalculator(final int hashObjectIndex, final HashType hashType,
                                       final long segmentSize, final int sectorSize,
                                       final boolean saveRevertion,
                                       final boolean autoFreeBufferAfterCalculation) {
        super(hashObjectIndex, hashType, autoFreeBufferAfterCalculation);
        //---------
        Preconditions.checkArgument(segmentSize >= 2097152L);
        //---------
        __SaveRevertion = saveRevertion;
        //---------
        __MaxSegmentSectorCount = segmentSize / sectorSize;
        __DeviceSectorSize = sectorSize;
        //---------
        SetRevertion();
    }

    public SegmentedChecksumCalculator(final int hashObjectIndex, final HashType hashType,
                                       final long segmentSize, final int sectorSize) {
        this(hashObjectIndex, hashType, segmentSize, sectorSize, false, true);
    }

    private void SetRevertion() {
        //---------
        __RevertSectorCount = __CurrentSegmentSectorCount;
        __RevertLba = __CurrentSegmentStartLba;
        // GetState waits for the worker, so the saved state covers all data dispatched so far.
        __RevertState = GetState();
        // Segments the previous update spilled are still queued; this update stores them, and
        // they stay when it is undone.
        __RevertHashesCount = __HashesCount + __LastUpdatedSegments.size();
    }

    /**
     * Calculates checksum
     *
     * @param sectorCount  count of sectors in buffer
     */
    @Override
    public synchronized void Update(final CopyBuffer copyBuffer, final long lba,
                                    final int sectorCount, boolean isError) {
        //---------
        if (Stopped() || __HashesCount >= MAX_SEGMENTED_HASHES_COUNT) {
            // Once stopped or at the 100000 limit, the data is discarded unhashed; the buffer is
            // returned to the pool only under auto-free.
            if (__AutoFreeCopyBufferAfterUpdate) {
                CopyBufferManager.Instance().Free(copyBuffer);
            }
        } else {
            // Waiting first lets a worker-side overflow finish moving the segment start and count
            // before they are read here.
            WaitForHashCalculation();
            if (__SaveRevertion) {
                SetRevertion();
            }
            //---------
            if (__IsFirstUpdate) {
                __CurrentSegmentStartLba = lba;
                __IsFirstUpdate = false;
            }
            //---------
            if (__CurrentSegmentStartLba <= lba) {
                // Error example with 4096 sectors per segment: with 100 sectors hashed from 0, an
                // error at 100 does not begin a new segment, so 0..99 is stored and the error
                // segment starts at 4096. With 0..4095 full, an error at 4096 begins a new
                // segment, so the error segment starts at 8192.
                if (isError) {
                    AddTemporarySegments();
                    long currentLba = __CurrentSegmentStartLba;
                    if (CheckIfNewSegment(lba) && !__CurrentSegmentHasErrors) {
                        currentLba = lba;
                    }
                    StartNextSegment(currentLba + __MaxSegmentSectorCount, true);
                } else {
                    // A good update at or after the segment start ends the error state.
                    __CurrentSegmentHasErrors = false;
                }
            }
            //---------
            AddTemporarySegments();
            //---------
            if (__CurrentSegmentHasErrors) {
                if (__AutoFreeCopyBufferAfterUpdate) {
                    CopyBufferManager.Instance().Free(copyBuffer);
                }
                //---------
                return;
            }
            //---------
            if (CheckIfNewSegment(lba)) {
                // A gap, a full segment or an lba before the start closes the open segment and
                // opens a new one at lba; if isError is set, the new one is an error segment and
                // this data is dropped.
                StartNextSegment(lba, isError);
                if (__CurrentSegmentHasErrors) {
                    if (__AutoFreeCopyBufferAfterUpdate) {
                        CopyBufferManager.Instance().Free(copyBuffer);
                    }
                    //---------
                    return;
                }
            }
            //---------------
            //---------------
            long sectorsLeft = __MaxSegmentSectorCount - __CurrentSegmentSectorCount;
            //---------------
            if (sectorCount <= sectorsLeft) {
                // When the data does not fit, e.g. 4000 of 4096 sectors used and 256 arriving,
                // only 96 sectors (96 * 512 bytes) go to the worker now and the other 160 are left
                // for UpdateByteBuffer to hash as the next segment.
                __CurrentSegmentSectorCount += sectorCount;
                //---------------
                Update(copyBuffer, 0, sectorCount * __DeviceSectorSize, lba, true);
            } else {
                //We can fill exactly only sectorsLeft sectors
                __CurrentSegmentSectorCount += sectorsLeft;
                //---------
                __AdditionalUpdateSectorCount = sectorCount - (int) sectorsLeft;
                //---------------
                Update(copyBuffer, 0, (int) sectorsLeft * __DeviceSectorSize, lba, true);
            }
        }
    }

    /**
     * add all Added block segments, that,
     * occurs in current calling thread
     */
    private void AddTemporarySegments() {
        //---------
        synchronized (__SegmentsMonitor) {
            for (int i = 0; i < __LastUpdatedSegments.size(); i++) {
                AddHash(__LastUpdatedSegments.poll());
            }
        }
    }

    /**
     * Example with start 0 and 100 sectors: lba 100 continues the segment, while lba 101, an lba
     * below 0 or a full count of 4096 starts a new one.
     */
    private boolean CheckIfNewSegment(final long lba) {
        return (__CurrentSegmentSectorCount >= __MaxSegmentSectorCount) ||
                ((lba > (__CurrentSegmentSectorCount + __CurrentSegmentStartLba)) || (__CurrentSegmentStartLba > lba));
    }

    @Override
    public void StartNextSegment(final long lba, boolean isError) {
        //---------
        synchronized (__SegmentsMonitor) {
            // An empty segment is not stored; GetChecksum waits for the worker before it reads the
            // digest.
            if (__CurrentSegmentSectorCount > 0) {
                AddHash(new ChecksumSegment(__CurrentSegmentStartLba, __CurrentSegmentSectorCount, GetChecksum()));
            }
            //---------            
            while (__Hashes.size() > 500) {
                // Back-pressure: with more than 500 unflushed segments, the timed wait releases
                // __SegmentsMonitor so FlushHashes can drain them; an interrupt stops the waiting.
                try {
                    __SegmentsMonitor.wait(10);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        //---------        
        Reset();
        //---------            
        __CurrentSegmentSectorCount = 0;
        __CurrentSegmentStartLba = lba;
        //---------           
        __CurrentSegmentHasErrors = isError;
    }

    /**
     * Only the first final flush with sectors pending stores the open segment, after waiting for
     * the worker and moving its queued segments. Each call returns the stored segments and clears
     * the list, while __HashesCount keeps counting them against the limit.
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

    /**
     * Restores the snapshot taken before the last update and discards segments the worker
     * completed or the update stored during it (those not flushed yet). Without saveRevertion,
     * the snapshot is the one taken at construction.
     */
    public synchronized void UndoUpdate() {
        WaitForHashCalculation();
        // The digest is cleared, and then SetState installs a new digest built from the snapshot
        // state.
        Reset();
        SetState(__RevertState);
        __CurrentSegmentStartLba = __RevertLba;
        __CurrentSegmentSectorCount = __RevertSectorCount;
        //---------
        __LastUpdatedSegments.clear();
        synchronized (__SegmentsMonitor) {
            // Removes the newest stored segments until the count matches the snapshot. Segments
            // already returned by FlushHashes cannot be removed, so the count then stays above the
            // snapshot. Example: snapshot 10 and count 12 with 3 in the list removes 2, but with 1
            // in the list only 1 is removed and the count stays 11.
            for (; __HashesCount > __RevertHashesCount && !__Hashes.isEmpty(); __HashesCount--) {
                __Hashes.remove(__Hashes.size() - 1);
            }
        }
    }

    @Override
    public long GetCurrentStartLba() {
        return __CurrentSegmentStartLba;
    }

    /**
     * Runs on the worker thread. On overflow, the first pass does not free the original buffer,
     * because the remainder still has to be copied from it. The filled segment is queued with its
     * final digest before the digest is reset.
     */
    @Override
    protected void UpdateByteBuffer(final boolean free) {
        //---------
        final boolean needAdditionalUpdate = __AdditionalUpdateSectorCount > 0;
        //---------
        super.UpdateByteBuffer(!needAdditionalUpdate && free);
        //---------
        if (needAdditionalUpdate) {
            __LastUpdatedSegments.add(new ChecksumSegment(__CurrentSegmentStartLba,
                    __CurrentSegmentSectorCount, __Digest.GetFinalDigest()));
            //---------
            AdditionalUpdateByteBuffer(free);
        }
    }

    /**
     * Turns the remainder into the next segment: with start 0 and 4096 sectors filled, 160
     * overflowing sectors become a segment at 4096 holding 160. __DataSize, the byte count just
     * hashed from offset 0, is passed as the copy offset. The temporary buffer then replaces
     * __CopyBuffer for the second hash.
     */
    private void AdditionalUpdateByteBuffer(final boolean free) {
        //---------
        if (__TemporaryBuffer == null) {
            __TemporaryBuffer = new CopyBuffer(2097152);
        }
        //---------
        __Digest.Reset();
        //---------
        __CurrentSegmentStartLba += __CurrentSegmentSectorCount;
        __CurrentSegmentSectorCount = __AdditionalUpdateSectorCount;
        //---------------
        __AdditionalUpdateSectorCount = 0;
        //---------------
        final int additionalUpdateDataSize = (int) __CurrentSegmentSectorCount * __DeviceSectorSize;
        __CopyBuffer.CopyWithThisOffset(__TemporaryBuffer, __DataSize, additionalUpdateDataSize);
        //---------
        if (free && __AutoFreeCopyBufferAfterUpdate) {
            CopyBufferManager.Instance().Free(__CopyBuffer);
        }
        //---------
        __CopyBuffer = __TemporaryBuffer;
        __DataSize = additionalUpdateDataSize;
        __DataOffset = 0;
        //---------
        __FreeCurrentCopyBuffer = true;
        //---------
        super.UpdateByteBuffer(free);
    }

    private void AddHash(final ChecksumSegment segment) {
        //----------
        __Hashes.add(segment);
        // Not reduced by FlushHashes, only by UndoUpdate, so the 100000 limit covers every segment
        // stored since construction.
        __HashesCount++;
    }

    private void AddHash(final long startLba, final long sectorCount, final String hash) {
        AddHash(new ChecksumSegment(startLba, sectorCount, hash));
    }

    /**
     * True at the limit, or when one slot remains and the open segment is already full, so the
     * next data would need a segment past the limit. Example: 99999 hashes with 4096 of 4096
     * sectors used gives true.
     */
    public boolean IsTooMuchHashes() {
        return (__HashesCount >= MAX_SEGMENTED_HASHES_COUNT)
                ||
                (((__HashesCount + 1) >= MAX_SEGMENTED_HASHES_COUNT) && (__CurrentSegmentSectorCount >= __MaxSegmentSectorCount));
    }

    /**
     * Returns how many sectors later should be updated, upwards to hashblock limit
     *
     * @return how many sectors later should be updated, upwards to hashblock limit
     */
    @Override
    public long MaxPossibleUpdateSize() {
        // Free segment slots times the segment size, less what the open segment holds; e.g. 3 free
        // slots of 4096 sectors with 500 used gives 12288 - 500 = 11788.
        return (MAX_SEGMENTED_HASHES_COUNT - __HashesCount) * __MaxSegmentSectorCount - __CurrentSegmentSectorCount;
    }
}
