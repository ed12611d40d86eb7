/*
 * Feeds each block of read data to a set of checksum calculators: one linear calculator per hash
 * type, plus an optional segmented calculator. It also lets a caller undo the most recent block.
 * The caller runs Start, then Update for each block, then Stop; WaitForCalculation waits for
 * pending work. Before each Update the engine saves every linear calculator's state and the
 * previous last sector, which RollbackState restores, so only one step can be undone.
 */
package Hashing;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.AtolaLogType;

import Hashing.Calculators.BaseChecksumCalculator;
import Hashing.Calculators.ChecksumCalculator;
import Hashing.Calculators.ISegmentedChecksumCalculator;
import Hashing.Calculators.SegmentedChecksumCalculator;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

public final class HashEngine {

    /**
     * Gives each calculator a running index i. Only the first hash type in the set's iteration
     * order gets a segmented calculator, at index 0, and only when hashSegments is true. With
     * hashLinear false the constructor returns during the first loop pass, so at most that one
     * segmented calculator is created.
     */
    public HashEngine(EnumSet<HashType> hashTypes, int deviceSectorSize, long segmentSize, boolean hashSegments, boolean hashLinear) {
        Preconditions.checkNotNull(hashTypes);
        Preconditions.checkArgument(!hashTypes.isEmpty());
        int i = 0;
        __LinearCalculators = new HashMap<>(hashTypes.size());
        __States = new HashMap<>(hashTypes.size());
        __DeviceSectorSize = deviceSectorSize;
        for (HashType type : hashTypes) {
            if (i == 0 && hashSegments) {
                SegmentedChecksumCalculator calculator = new SegmentedChecksumCalculator(i, type, segmentSize, deviceSectorSize, true, false);
                __SegmentedCalculators.add(calculator);
                __Calculators.add(calculator);
                i++;
            }
            if(!hashLinear)
            {
                return;
            }
            ChecksumCalculator caclulator = new ChecksumCalculator(i, type, false);
            __LinearCalculators.put(type, caclulator);
            __Calculators.add(caclulator);
            i++;

        }

    }
    public void Start() {
        for (BaseChecksumCalculator calculator : __Calculators) {
            calculator.start();
        }
    }


    public void Update(CopyBuffer copyBuffer, Block block, boolean isError) {

        // Byte count of the block: for example, 8 sectors of 512 bytes give 4096, which must fit
        // in copyBuffer.
        int size = block.CountAsInt() * __DeviceSectorSize;
        Preconditions.checkNotNull(copyBuffer);
        Preconditions.checkNotNull(block);
        Preconditions.checkArgument(size > 0 && size <= copyBuffer.Size());

        // Saves the sector and the per-type states from before this block so RollbackState can
        // return to them. Each call overwrites the previous save.
        __PreviousLastCalculatedSector = __LastCalculatedSector;
        for (HashType hashType : __LinearCalculators.keySet()) {
            ChecksumCalculator calculator = __LinearCalculators.get(hashType);
            __States.put(hashType, calculator.GetState());
            calculator.Update(copyBuffer, size, block.LastLBA());
        }
        // Blocks read with an error still go into the linear hashes but are left out of the
        // segments.
        if(!isError) {
            UpdateSegmentedCalculators(copyBuffer, block);
        }
        __LastCalculatedSector = block.LastLBA();
    }

    public void Stop() {
        for (BaseChecksumCalculator calculator : __Calculators) {
            calculator.Stop();
        }
    }

    /**
     * The array follows the map's iteration order, not the order of the hash types passed to the
     * constructor.
     */
    public DigestState[] GetStates() {
        DigestState[] result = new DigestState[__LinearCalculators.size()];
        int i = 0;
        for (ChecksumCalculator calc : __LinearCalculators.values()) {
            result[i] = calc.GetState();
            i++;
        }
        return result;
    }

    public void SetState(HashType type, DigestState state) {
        Preconditions.checkNotNull(state);
        // A type without a linear calculator makes get return null, so this call throws
        // NullPointerException.
        __LinearCalculators.get(type).SetState(state);
    }

    public String GetChecksum(HashType type) {
        Preconditions.checkArgument(__LinearCalculators.containsKey(type));
        return __LinearCalculators.get(type).GetChecksum();
    }

    /**
     * Resets each linear calculator and loads the state saved by the last Update, discarding the
     * checksum computed first. Calling it twice in a row restores the same saved state again.
     */
    public void RollbackState() {
         for(ChecksumCalculator calculator : __LinearCalculators.values()) {
                calculator.GetChecksum();
                if(AtolaLogger.IsLoggingNow(AtolaLogType.Hashes)) {
                    AtolaLogger.WriteFormat("%-7s %s %d -> %d", "[ROLLBACK]", calculator.GetHashtype(), __LastCalculatedSector, __PreviousLastCalculatedSector);
                }

                calculator.Reset();
                calculator.SetState(__States.get(calculator.GetHashtype()));
         }
         __LastCalculatedSector = __PreviousLastCalculatedSector;
         
         for(ISegmentedChecksumCalculator calculator : __SegmentedCalculators) {
             if (calculator instanceof SegmentedChecksumCalculator) {
                 ((SegmentedChecksumCalculator)calculator).UndoUpdate();
             }
         }
    }

    /**
     * Returns null when there are no segmented calculators.
     */
    public ChecksumSegment[] FlushSegments(boolean finalFlush) {
        // only the first segmented calculator is flushed
        for(ISegmentedChecksumCalculator calculator : __SegmentedCalculators) {
            return calculator.FlushHashes(finalFlush);
        }
        return null;
    }

    public long GetLastCalculatedSector() {
        return __LastCalculatedSector;
    }

    public void WaitForCalculation() {
        for (BaseChecksumCalculator calculator : __Calculators) {
            calculator.WaitForHashCalculation();
        }
    }

    public void StartNewHashSegment(Block block) {
        for(ISegmentedChecksumCalculator calculator : __SegmentedCalculators) {
            calculator.StartNextSegment(block.LBA(), false);
        }
    }

    public void UpdateSegmentedCalculators(CopyBuffer copyBuffer, Block block) {
        for(ISegmentedChecksumCalculator calculator : __SegmentedCalculators) {
            calculator.Update(copyBuffer, block.LBA(), block.CountAsInt(), false);
        }
    }

    /**
     * A value of -1 means no block has been hashed yet.
     */
    private long __LastCalculatedSector = -1;
    private long __PreviousLastCalculatedSector = -1;
    private final int __DeviceSectorSize;
    private final HashMap<HashType, DigestState> __States;
    private final HashMap<HashType, ChecksumCalculator> __LinearCalculators;
    private final ArrayList<ISegmentedChecksumCalculator> __SegmentedCalculators = new ArrayList<>();
    private final ArrayList<BaseChecksumCalculator> __Calculators = new ArrayList<>();
}
