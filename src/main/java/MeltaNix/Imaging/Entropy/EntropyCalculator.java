/*
 * Maps a device onto at most 4096 equal runs of sectors, called intervals, and keeps one entropy
 * result per interval. Each Calculate call submits a task to the given executor. The task finds
 * the interval holding the block's first LBA, splits the block's buffer at interval boundaries and
 * passes each piece to the native entropy routine. Pieces that land in the same interval merge
 * into a sector-weighted average, kept in a map shared by all tasks and updated under one lock.
 * Read errors only raise the interval's error count. WaitApplyCalculationResults blocks on the
 * latest task, and Flush hands out the map's contents and empties it.
 */
package MeltaNix.Imaging.Entropy;

import Common.Block;
import Common.Native;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class EntropyCalculator {

    /**
     * Upper bound on intervals; the interval walk also stops when its index reaches this value.
     */
    private static final int INTERVALS_COUNT = 4096;

    private final int __SectorSize;
    private final long __DeviceSectorsCount;
    private final long __EntropyMapSectorsCount;
    private final int __MapIntervalsCount;
    private final long __CalculationInterval;// sectors to read for entropy calculation
    /**
     * Only the most recently submitted task is kept, because each Calculate call overwrites it.
     */
    private Future<Void> __ResultTask;
        
    private final Object __Lock;// must be used for entropy results dictionary only
    private final Map<Integer, EntropyResult> __CalculationResults;
    private final ExecutorService __Pool;
    
    public EntropyCalculator(ExecutorService pool, int sectorSize, long deviceSectorsCount) {
        __SectorSize = sectorSize;
        __DeviceSectorsCount = deviceSectorsCount;
        // The interval length is rounded up so that 4096 intervals cover the device. For 10000
        // sectors it is ceil(2.44) = 3, which maps 12288 sectors, more than the device holds, so
        // one interval is dropped and 4095 intervals (12285 sectors) remain. For 8192 sectors the
        // length is 2 and all 4096 intervals are kept.
        __CalculationInterval = (long)Math.ceil((double)deviceSectorsCount / INTERVALS_COUNT);
        long entropyMapSectorsCount = __CalculationInterval * INTERVALS_COUNT;
        if (entropyMapSectorsCount > __DeviceSectorsCount) {
            __EntropyMapSectorsCount = entropyMapSectorsCount - __CalculationInterval;
            __MapIntervalsCount = INTERVALS_COUNT - 1;
        } else {
            __EntropyMapSectorsCount = entropyMapSectorsCount;
            __MapIntervalsCount = INTERVALS_COUNT;
        }
            
        __Pool = pool;
        // Shared by every pool task; entries are read and replaced under __Lock.
        __CalculationResults = new HashMap<>();
        __Lock = new Object();                
    }
    
    public void Calculate(ByteBuffer byteBuffer, final Block dataRange, final boolean isError) {
        Preconditions.checkArgument(byteBuffer != null);
        final ByteBuffer _byteBuffer = byteBuffer;
        __ResultTask = __Pool.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The mapped sector count always equals interval length times interval count, so
                // this reduces to LBA / interval length; for example, LBA 100 with 2-sector
                // intervals gives 50. Because it is computed in floating point, the helpers below
                // also handle a block that starts before interval i.
                int i = (int)(((double)dataRange.LBA() / __EntropyMapSectorsCount) * __MapIntervalsCount);
                Void res;
                if (isError) {
                    HandleReadError(i);
                    res = null;
                } else {            
                    // A block no longer than one interval can reach at most the neighbouring
                    // intervals and is split case by case; a longer block is walked one interval
                    // at a time.
                    res = (__CalculationInterval >= dataRange.Count()) ? CalculateRangeOnInterval(dataRange, _byteBuffer, i) : CalculateIntervalsOnRange(dataRange, _byteBuffer, i);
                }
                return res;                    
            }
        });            
    }

    /**
     * Starting sectorsCalculated sectors into the buffer, gives whole interval-sized chunks to i,
     * i+1 and so on, and a shorter tail to the next one. For example, 7 sectors from offset 0 with
     * 3-sector intervals go 3, 3 and 1 into i, i+1 and i+2. Offsets passed on are in bytes.
     */
    private void CalculateIntervals(final Block dataRange, ByteBuffer byteBuffer, int i, long sectorsCalculated) {
        while (sectorsCalculated < dataRange.Count() && i < INTERVALS_COUNT) {
            if (sectorsCalculated + __CalculationInterval <= dataRange.Count()) {
                CalculateEntropy(byteBuffer, __CalculationInterval, i, (int)(sectorsCalculated * __SectorSize));                    
                i++;
            } else {
                // the remaining sectors do not fill a whole interval
                CalculateEntropy(byteBuffer, dataRange.Count() - sectorsCalculated, i, (int)(sectorsCalculated * __SectorSize));
            }
            sectorsCalculated += __CalculationInterval;
        }
    }
    
    /**
     * Aligns a long block to interval boundaries before walking it. If the block starts exactly at
     * interval i, the walk begins there. If it starts inside i, the sectors up to i's last LBA go
     * to i. If it starts before i, the leading sectors go to i - 1.
     */
    private Void CalculateIntervalsOnRange(final Block dataRange, ByteBuffer byteBuffer, int i) {
        long iStartLba = i * __CalculationInterval;
        long iEndLba = iStartLba + __CalculationInterval - 1;
        if (dataRange.LBA() == iStartLba) {// sectorsCalculated = 0            
            CalculateIntervals(dataRange, byteBuffer, i, 0);            
        } else if (dataRange.LBA() > iStartLba) {// dataRange starts inside interval i
            // For example, with 3-sector intervals i = 5 covers LBAs 15..17. A block at LBA 16
            // gives 2 sectors to interval 5, and the walk resumes at interval 6 with 2 sectors
            // already used.
            long currentIntervalSectorsCount = iEndLba - dataRange.LBA() + 1;
            CalculateEntropy(byteBuffer, currentIntervalSectorsCount, i, 0);
            CalculateIntervals(dataRange, byteBuffer, i + 1, currentIntervalSectorsCount);
        } else {
            // dataRange.LBA() < iStartLba
            long previousSectorsCount = iStartLba - dataRange.LBA();
            CalculateEntropy(byteBuffer, previousSectorsCount, i - 1, 0);
            CalculateIntervals(dataRange, byteBuffer, i, previousSectorsCount);
        }
        return null;
    }
    
    private Void CalculateRangeOnInterval(Block dataRange, ByteBuffer byteBuffer, int i) {
        long iStartLba = i * __CalculationInterval;
        long iEndLba = iStartLba + __CalculationInterval - 1;
        // Either the block fits wholly inside interval i, or i is the index just past the last
        // mapped interval while the mapped sectors exceed the device; in both cases the whole
        // buffer goes to i.
        if ((dataRange.LBA() >= iStartLba && dataRange.LastLBA() <= iEndLba) || (__DeviceSectorsCount < __EntropyMapSectorsCount && i == __MapIntervalsCount)) {
            CalculateEntropy(byteBuffer, dataRange.Count(), i, 0);
        } else if (dataRange.LBA() < iStartLba && i > 0) {
            // The block's first previousSectorsCount sectors belong to i - 1. The rest, starting
            // at that byte offset, go to i and spill into i + 1 if they pass i's last LBA.
            long previousSectorsCount = iStartLba - dataRange.LBA();
            CalculateEntropy(byteBuffer, previousSectorsCount, i - 1, 0);
            if (dataRange.LastLBA() <= iEndLba) {
                CalculateEntropy(byteBuffer, dataRange.Count() - previousSectorsCount, i, (int)previousSectorsCount * __SectorSize);
            } else {
                // LBA plus previousSectorsCount equals iStartLba, so this is exactly one full
                // interval.
                long currentIntervalSectorsCount = iEndLba - dataRange.LBA() - previousSectorsCount + 1;
                CalculateEntropy(byteBuffer, currentIntervalSectorsCount, i, (int)previousSectorsCount * __SectorSize);
                long calculatedSectorsCount = currentIntervalSectorsCount + previousSectorsCount;
                CalculateEntropy(byteBuffer, dataRange.Count() - calculatedSectorsCount, i + 1, (int)calculatedSectorsCount * __SectorSize);
            }
        } else {
            // The block starts inside i and runs past its end. For example, if i = 5 covers
            // 15..17, a 3-sector block at LBA 16 gives 2 sectors to interval 5 and 1 sector, at
            // byte offset 2 times the sector size, to interval 6.
            long currentIntervalSectorsCount = iEndLba - dataRange.LBA() + 1;
            CalculateEntropy(byteBuffer, currentIntervalSectorsCount, i, 0);
            CalculateEntropy(byteBuffer, dataRange.Count() - currentIntervalSectorsCount, i + 1, (int)(currentIntervalSectorsCount * __SectorSize));
        }
        return null;
    }
    
    /**
     * Counts a failed read against interval i without changing its entropy or sectors. A first
     * error creates an entry with zero sectors, which later merges with zero weight.
     */
    private void HandleReadError(int i) {
        synchronized (__Lock) {            
            EntropyResult result = __CalculationResults.get(i);            
            if (result == null) {
                __CalculationResults.put(i, new EntropyResult(i, 0, 0, 1));
            } else {
                __CalculationResults.put(i, new EntropyResult(i, result.Entropy, result.SectorsCount, result.Errors + 1));                
            }
        }
    }
    
    private void CalculateEntropy(ByteBuffer byteBuffer, long sectorsCount, int i, int offset) {
        // Runs outside the lock, so pool tasks can compute in parallel; only the map update is
        // serialized.
        int entropy =(int)Math.round(Native.CalculateEntropy(byteBuffer, offset, (int)sectorsCount * __SectorSize));                        
        synchronized (__Lock) {
            EntropyResult result = __CalculationResults.get(i);            
            if (result == null) {
                __CalculationResults.put(i, new EntropyResult(i, entropy, sectorsCount, 0));
            } else {
                long totalSectorsCount = result.SectorsCount + sectorsCount;
                // Weighted by sector count: an entry of 3 sectors at 6 merged with 1 new sector at
                // 2 gives round((2*1 + 6*3) / 4) = 5 over 4 sectors.
                int totalEntropy = (int)Math.round((double)(entropy * sectorsCount + result.Entropy * result.SectorsCount) / totalSectorsCount);
                __CalculationResults.put(i, new EntropyResult(i, totalEntropy, totalSectorsCount, result.Errors));                
            }
        }
    }

    // for safe using results after asynch result task
    public void WaitApplyCalculationResults() throws InterruptedException, ExecutionException {
        // With no task submitted yet there is nothing to wait for. Otherwise get() blocks on the
        // latest task and rethrows its failure wrapped in ExecutionException.
        if (__ResultTask == null) {
            return;
        }
        __ResultTask.get();        
    }
    
    public EntropyResult[] Flush() {
        EntropyResult[] results;
        if (__CalculationResults.isEmpty()) {
            return new EntropyResult[0];
        }
        synchronized (__Lock) {
            // Copying and clearing under one lock means no task update can land between the two
            // steps. The array follows HashMap order, not interval order.
            results = __CalculationResults.values().toArray(new EntropyResult[0]);
            __CalculationResults.clear();
        }
        return results;
    }
}
