/*
 * Tracks the progress of one disk operation over an inclusive LBA range. Callers push in
 * processed-sector counts, the current and last validated LBA, error blocks, state text and
 * completion. From the processed count, the time since the start mark and the disk's sector size,
 * the class derives speed, minutes left, percent done and pass number. None of the shown methods
 * synchronize.
 */
package MeltaNix.Scripts;

import DalmeTix.ATADevice;
import DalmeTix.ATADisk;

import Common.Block;
import Common.Helper;
import Common.Strings;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

public class DiskProcessStats {

    /**
     * Supplies the sector size used in speed and time-left maths, and the model name for DiskName.
     */
    protected final ATADevice __Disk;
    protected long __StartTime;
    protected long __LogStartTime;
    /**
     * Stays at Long.MAX_VALUE until SetTotalSectorCount is called, so until then IterationNumber
     * reports 1.
     */
    protected long __TotalSectorCount;
    protected long __SectorsProcessed;
    protected long __StartLBA;
    protected long __EndLBA;
    protected long __CurrentLBA;
    protected long __LastValidatedLBA;
    protected long __ErrorCount;
    protected String __SpeedStringMegaBytes;
    protected String __SpeedStringKiloBytes;
    protected String __State;
    protected boolean __MultiPassSectorsProcessedCalculation;
    protected boolean __ProcessCompleted;
    protected ArrayList<Block> __Errors;
    protected final Object __LogLock;
    protected String __Operation;
        
    public DiskProcessStats(String operation, long startLBA, long endLBA, ATADevice disk) {
        if (operation == null) {
            throw new IllegalArgumentException("operation");
        }        
        __Disk = Preconditions.checkNotNull(disk);        
        __Operation = operation;
        __LastValidatedLBA = 0L;
        __StartTime = System.currentTimeMillis();
        __LogStartTime = 0L;
        __EndLBA = endLBA;
        __StartLBA = startLBA;
        __TotalSectorCount = Long.MAX_VALUE;
        __ErrorCount = 0L;
        __SpeedStringMegaBytes = Strings.Get("MB/s");
        __SpeedStringKiloBytes = Strings.Get("KB/s");
        __State = "";
        __Errors = new ArrayList<Block>();
        __LogLock = new Object();
    }
    
    //#region Speed and progress
    
    private double CalculateProcessSpeed(long sectorsProcessed, long timePassed) {
        // Returns zero while no time has passed, which avoids dividing by zero. For example, 2048
        // sectors of 512 bytes in 1000 ms gives about 1048 bytes per millisecond.
        double result = 0.0;// bytes per millisecond

        if (timePassed > 0) {
            result = sectorsProcessed * __Disk.SectorSize() / timePassed;
        }

        return result;
    }

    private int CalculateTimeLeft(long sectorProcessed, long timePassed, long totalSectorsToProcess) {
        double bytesInKB = 1024.0;
        long dataToImage = (totalSectorsToProcess - sectorProcessed) * __Disk.SectorSize();

        long speedInBytesPerSecond = (long)(CalculateProcessSpeed(sectorProcessed, timePassed) * bytesInKB);

        // A zero speed yields 0 rather than a division by zero. Otherwise remaining bytes are
        // divided by the scaled speed and then by 60.
        int result = (speedInBytesPerSecond == 0) ? 0 : (int)(dataToImage / speedInBytesPerSecond);
        result = result / 60;
        // Adding 1 means an estimate below one unit still reports one minute.
        return result + 1;
    }

    //millisecs
    public long TimePassed() {
        return System.currentTimeMillis() - __StartTime;
    }

    public final void IncreaseProcessedSectors(long sectorCount) {
        __SectorsProcessed += sectorCount;
    }

    public final void IncreaseProcessedSectors(Block currentBlock) {
        __SectorsProcessed += currentBlock.Count();
    }

    public double Speed() {
        long timePassed = TimePassed();
        // Bytes per millisecond divided by 1000 equals bytes per second divided by one million,
        // which is decimal MB/s.
        double result = CalculateProcessSpeed(__SectorsProcessed, timePassed) / 1000;
        return result;
    }

    public String SpeedAsString() {
        String result = "";
        double speed = Speed();//MB/sec
        int roundedSpeed = (int)Math.round(speed);

        // Below 0.5 MB/s the rounded value is 0, so the speed is shown in KB/s instead; for
        // example, 0.3 MB/s prints as 300 KB/s.
        if (roundedSpeed == 0) {
            result = Math.round(speed * 1000) + " " + __SpeedStringKiloBytes;
        } else {
            result = Math.round(speed) + " " + __SpeedStringMegaBytes;
        }
        return result;
    }

    public int CalculateTimeLeft() {
        // Adds a second minute on top of the helper's own +1, so a zero speed reports 2.
        return CalculateTimeLeft(__SectorsProcessed, TimePassed(), SectorsScheduled()) + 1;
    }

    public final String TimeLeftInMinutes() {
        return Helper.ConvertMinutesToString(CalculateTimeLeft());
    }

    public int CalculatePercentsDone() {
        // For example, 500 processed of 1000 scheduled gives 50. In multi-pass runs the processed
        // count can exceed the schedule and push this above 100.
        int result = (SectorsScheduled() == 0) ? 0 : (int)((100 * __SectorsProcessed) / SectorsScheduled());
        return result;
    }

    public final String PercentsDone() {
        return String.valueOf(CalculatePercentsDone()) + " % ";
    }
    //#endregion

    public final void SetCurrentLBA(long LBA) {
        if (LBA < 0) {
            throw new IllegalArgumentException("LBA < 0");
        }

        __CurrentLBA = LBA;
    }

    public final long StartLBA() {
        return __StartLBA;
    }

    public final long EndLBA() {
        return __EndLBA;
    }
    
    public final long CurrentLBA() {
        return __CurrentLBA;
    }

    public final String CurrentLBAAsString() {
        return Helper.Fs(__CurrentLBA);
    }

    public final long TotalSectorCount() {
        return __TotalSectorCount;
    }

    public final long SectorsScheduled() {
        // Inclusive at both ends: start 0 and end 999 gives 1000 sectors.
        return EndLBA() - StartLBA() + 1;
    }

    public final long SectorsProcessed() {
        return __SectorsProcessed;
    }

    public long ErrorCount() {
        return __ErrorCount;
    }

    public final String State() {
        return __State;
    }

    public final void SetState(String state) {
        if (state == null) {
            throw new IllegalArgumentException("state");
        }

        __State = state;
    }

    public final long LastValidatedLBA() {
        return __LastValidatedLBA;
    }

    public final String LastValidatedLBAAsString() {
        return Helper.Fs(__LastValidatedLBA);
    }

    public final void SetLastValidatedLBA(long lastValidatedLBA) {
        __LastValidatedLBA = lastValidatedLBA;
    }
    
    /**
     * Restarts the clock behind TimePassed, Speed and time left without resetting the processed
     * count.
     */
    public void InitializeStartTime() {
        __StartTime = System.currentTimeMillis();
    }
    
    // For proper calculation of sectorsProcessed in case of multi-pass test.
    //    
    public void SetMultiPassSectorsProcessedCalculation(boolean value) {
        __MultiPassSectorsProcessedCalculation = value;
    }
    
    public boolean MultiPassSectorsProcessedCalculation() {
        return __MultiPassSectorsProcessedCalculation;
    }

    public final long ProcessErrorCount() {
        return __ErrorCount;
    }

    public final int IterationNumber() {
        // Maps the cumulative count to a 1-based pass. With 1000 sectors per pass, a count of 1000
        // gives pass 1 and 2500 gives (2499 / 1000) + 1 = 3. A count of 0 gives -1 / 1000 = 0 in
        // Java, so pass 1.
        return (int)(((__SectorsProcessed - 1) / __TotalSectorCount) + 1);
    }

    public boolean CanBeSaved() {
        // True once any sector has been counted.
        return SectorsProcessed() > 0;                
    }

    public boolean ProcessCompleted() {
        return __ProcessCompleted;
    }

    public void SetProcessCompleted(boolean value) {
        __ProcessCompleted = value;
    }
    
    public void SetTotalSectorCount(long totalSectorCount) {
        __TotalSectorCount = totalSectorCount;
    }

    public void AddError(Block block) {        
        if (block == null) {            
            throw new IllegalArgumentException("block");
        }

        // The list keeps every block, and the counter counts every call, including duplicates;
        // ErrorCount and ProcessErrorCount both return that counter.
        __Errors.add(block);

        __ErrorCount++;
    }

    // return array of the blocks registered as errors
    public Block[] Errors() {
        return Helper.ConvertToArray(__Errors, Block.class);
    }

    public String DiskName() {
        // Only an ATADisk has a model string; any other device yields an empty name.
        if (__Disk instanceof ATADisk) {
            return ((ATADisk)__Disk).ToModelString();
        }
        return "";
    }
    
    public String Operation() {
        return __Operation;
    }
    
    public void SetOperation(String operation) {

        if (operation == null) {
            throw new IllegalArgumentException("operation");
        }

        __Operation = operation;
    }

    public long LastProcessedSector() {
        // Assumes processing runs forward from StartLBA. For example, start 100 with 10 processed
        // gives 109; with nothing processed it gives StartLBA - 1.
        return __StartLBA + __SectorsProcessed - 1;
    }

    public void SetProcessedSectors(long lbaCount) {
        // Overwrites the counter, unlike IncreaseProcessedSectors, which adds to it.
        __SectorsProcessed = lbaCount;
    }
}
