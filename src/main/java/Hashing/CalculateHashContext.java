/*
 * Holds the settings for one hash calculation run: the sector range, the hash types, optional
 * indexes and pattern, power-cycle and error limits, and the linear, segmented and range modes.
 * Values are set through one of the two constructors and read back through accessors. After
 * construction, AddIndexes is the only way to change a value.
 */
package Hashing;

import java.util.EnumSet;

/** Context that holds parameters for hash calculation
 *
 */
public class CalculateHashContext {
    public long StartSector() {
        return __StartSector;
    }

    public long EndSector() {
        return __EndSector;
    }

    public EnumSet<HashType> HashTypes() {
        return __HashTypes;
    }

    public String Pattern() {
        return __Pattern;
    }

    public short MaxPowerCyclesIfTimeout() {
        return __MaxPowerCyclesIfTimeout;
    }

    public long MaxConsecutiveErrorsCount() {
        return __MaxConsecutiveErrorsCount;
    }

    public int ReadyTimeoutAfterPowerCycle() {
        return __ReadyTimeoutAfterPowerCycle;
    }

    public boolean StopOnFirstError() {
        return __StopOnFirstError;
    }

    public boolean CalculateLinearHash() {
        return __CalculateLinearHash;
    }

    public boolean CalculateBySegments() {
        return __CalculateBySegments;
    }

    public long SegmentSizeInBytes() {
        return __SegmentSizeInBytes;
    }

    /**
     * Returns the stored array itself, not a copy, so writes to it change this context.
     */
    public int[] Indexes() {
        return __Indexes;
    }

    public boolean CalculateByRanges() {
        return __CalculateByRanges;
    }

    /**
     * Stores every argument as given, with no checks on ranges such as startSector against
     * endSector. hashTypes and indexes are kept by reference, so later changes made by the caller
     * show through the accessors. A null indexes or pattern leaves that field at its default of
     * null.
     */
    public CalculateHashContext(long startSector, long endSector, EnumSet<HashType> hashTypes, int[] indexes, String pattern,
                                short maxPowerCyclesIfTimeout, long maxConsecutiveErrorsCount,
                                int readyTimeoutAfterPowerCycle, boolean stopOnFirstError,
                                boolean calculateLinearHash, boolean calculateBySegments, long segmentSizeInBytes, boolean calculateByRanges) {
        __StartSector = startSector;
        __EndSector = endSector;
        __HashTypes = hashTypes;
        if (indexes != null) {
            __Indexes = indexes;
        }
        if (pattern != null) {
            __Pattern = pattern;
        }
        __MaxPowerCyclesIfTimeout = maxPowerCyclesIfTimeout;
        __MaxConsecutiveErrorsCount = maxConsecutiveErrorsCount;
        __ReadyTimeoutAfterPowerCycle = readyTimeoutAfterPowerCycle;
        __StopOnFirstError = stopOnFirstError;
        __CalculateLinearHash = calculateLinearHash;
        __CalculateBySegments = calculateBySegments;
        __SegmentSizeInBytes = segmentSizeInBytes;
        __CalculateByRanges = calculateByRanges;
    }

    /**
     * Shorter form for a plain linear hash: linear calculation is on, segments and ranges are off,
     * and the segment size is 0.
     */
    public CalculateHashContext(long startSector, long endSector, EnumSet<HashType> hashTypes, int[] indexes, String pattern,
                                short maxPowerCyclesIfTimeout, long maxConsecutiveErrorsCount,
                                int readyTimeoutAfterPowerCycle, boolean stopOnFirstError) {
        this(startSector, endSector, hashTypes, indexes, pattern,
                maxPowerCyclesIfTimeout, maxConsecutiveErrorsCount,
                readyTimeoutAfterPowerCycle, stopOnFirstError, true, false, 0, false);
    }

    private long __StartSector;
    private long __EndSector;
    private EnumSet<HashType> __HashTypes;
    private String __Pattern;
    private short __MaxPowerCyclesIfTimeout;
    private long __MaxConsecutiveErrorsCount;
    private int __ReadyTimeoutAfterPowerCycle;
    private boolean __StopOnFirstError;
    private boolean __CalculateLinearHash;
    private boolean __CalculateBySegments;
    private long __SegmentSizeInBytes;
    private int[] __Indexes;
    private boolean __CalculateByRanges;

    /**
     * Replaces the stored index array by reference; passing null clears it.
     */
    public void AddIndexes(int[] indexes) {
            __Indexes = indexes;
        }
}
