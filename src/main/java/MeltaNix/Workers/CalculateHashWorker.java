/*
 * Reads an inclusive sector range from a disk on its own thread and feeds each block to linear
 * checksum calculators and an optional segmented calculator. run starts the calculators, walks the
 * range through StartProcess, and then Finish stores the final checksums and signals completion. A
 * failed read is retried in smaller pieces down to single sectors, and an unreadable sector is
 * hashed as a fill pattern unless stop-on-first-error is set. Per-block results go into a bounded
 * cache guarded by __ResultsMonitor: the reading thread blocks there when the cache is full, and a
 * consumer drains it with TakeOutCalculatedSectorsNumber. Stop aborts the disk operation, raises
 * the stop flag and waits for Finish unless the worker was already stopped.
 */
package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWritable;
import DalmeTix.Threading.IDiskWorker;
import DalmeTix.USB.USBDevice;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.AtolaLogType;
import Common.Enums.DiskResult;
import Common.Helper;

import MeltaNix.Loggable;
import MeltaNix.StopCheckable;
import MeltaNix.TimeoutRecoverySystem;

import Hashing.CalculateHashContext;
import Hashing.Calculators.ChecksumCalculator;
import Hashing.Calculators.ISegmentedChecksumCalculator;
import Hashing.Calculators.SegmentedChecksumCalculator;
import Hashing.ChecksumCollection;
import Hashing.ChecksumSegment;
import Hashing.HashType;

import iscsi.IScsiDisk;

import java.util.ArrayList;
import java.util.EnumSet;

public class CalculateHashWorker extends Thread implements IDiskWorker, Loggable
{
    private final String DEFAULT_PATTERN = "00";
    private final int RECOVERY_TIMEOUT = 10000;
    /**
     * Cap on cached results; PutResultToCache waits at this size until
     * TakeOutCalculatedSectorsNumber drains the cache or the worker stops.
     */
    private final int MAX_RESULTS_COUNT = 1000;
    
    /**
     * Holds one calculator per hash type, and only when linear hashing is enabled.
     */
    private ArrayList<ChecksumCalculator> __ChecksumCalculators;

    private final ATADisk __Disk;
    private final long __StartSector;
    private final long __EndSector;
    private final Object __ResultsMonitor;//Блокировщик родительского потока во время вызова AddLogLine(...)
    private volatile boolean __Stopped = false;//Признак принудительной остановки процесса расчета хеша
    private String __Pattern;
    private ChecksumCollection __Checksums;
    /**
     * Counts sectors added since the last drain; TakeOutCalculatedSectorsNumber resets it to zero.
     */
    private long __CalculatedSectorsNumber = 0;
    private final ArrayList<Object> __Results;
    /**
     * Holds one sector filled with the pattern, which is hashed in place of a sector that cannot
     * be read.
     */
    private final CopyBuffer __PatternStandartCopyBuffer;
    private final boolean __StopOnFirstError;
    
    /**
     * Only one segmented calculator is kept, so with several hash types each pass of
     * InitCalculators replaces it and the last type's calculator remains.
     */
    protected ISegmentedChecksumCalculator __SegmentedCalculator;
    
    /**
     * Upper bound on sectors per read, taken from the disk; a read of the whole range never asks
     * for more.
     */
    protected final int __MaxReadBlockCount;
    /**
     * Block size for re-reading a failed full block, one sixteenth of the maximum, e.g. 256 gives
     * 16.
     */
    protected final int __MaxSmallReadBlockCount;
    
    /**
     * Set after a single-sector failure when only segmented hashing runs; StartProcess then
     * reports these sectors as ManualJump without reading them.
     */
    private long __SectorsToSkip = 0;
    private int __ConsecutivePowerCycles = 0;
    /**
     * Grows by one per unreadable sector hashed as pattern and is reset by any good read;
     * PerformNextReading stops the run once it reaches the limit.
     */
    private int __ConsecutiveErrorsCount = 0;
    private short __MaxPowerCycles = 2;
    private long __MaxConsecutiveErrorsCount = 1500;
    private final int __ReadyTimeoutAfterPowerCycle;//Сколько ждать Ready после выключения питания
    
    private volatile boolean __IsFinished = false;
    private final Object __FinishedMonitor = new Object();
    
    public CalculateHashWorker(ATADisk _disk, CalculateHashContext context)
    {
        setName("CalculateHashWorker - " + context.Indexes()[0]);
        
        __Disk = _disk;
        
        __MaxReadBlockCount = __Disk.MaxReadWriteSectorCount();
        __MaxSmallReadBlockCount = __MaxReadBlockCount/16;
        
        __StartSector = context.StartSector();
        __EndSector = context.EndSector();
        
        __ResultsMonitor = new Object();
        __StopOnFirstError = context.StopOnFirstError();
            
        // __Disk must already be assigned, because InitCalculators asks it for the sector size.
        InitCalculators(context.Indexes(),
                        context.HashTypes(),
                        context.CalculateLinearHash(),
                        context.CalculateBySegments(),
                        context.SegmentSizeInBytes());

        __Pattern = context.Pattern();
        if(__Pattern.isEmpty())
            __Pattern = DEFAULT_PATTERN;
        
        __PatternStandartCopyBuffer = new CopyBuffer(__Disk.SectorSize());
        
        Helper.FillByteBufferWithPattern(__PatternStandartCopyBuffer.Buffer(), __Pattern, 1, __Disk.SectorSize());
        
        __Results = new ArrayList<>();
        
        // These context values replace the field defaults of 2 power cycles and 1500 errors.
        __MaxPowerCycles = context.MaxPowerCyclesIfTimeout();
        __MaxConsecutiveErrorsCount = context.MaxConsecutiveErrorsCount();
        __ReadyTimeoutAfterPowerCycle = context.ReadyTimeoutAfterPowerCycle();
    }
    
    /**
     * Joins the indexes with trailing spaces and writes them to the hashes log with the disk.
     */
    private void LogHashStart(ATADisk _disk, int[] hashTypeIndexes)
    {
        StringBuilder sb = new StringBuilder();
        
        for(int i = 0; i < hashTypeIndexes.length; i++)
            sb.append(hashTypeIndexes[i]).append(" ");
            
        AtolaLogger.Write(AtolaLogType.Hashes, "[INI] %s    Indexes: %s", _disk, sb);
    }
    
    /**
     * Overridable factory; it runs from the constructor, so an override cannot rely on its own
     * subclass fields being set yet.
     */
    protected ISegmentedChecksumCalculator CreateSegmentedCalculator(int hashObjectIndex, HashType type, long segmentSize, int sectorSize)
    {
        return new SegmentedChecksumCalculator(hashObjectIndex, type, segmentSize, sectorSize);
    }
    
    /**
     * Each enabled mode takes the next index per hash type, so the index array needs types times
     * enabled modes entries; with two types and both modes, indexes 0 and 2 go to linear
     * calculators and 1 and 3 to segmented ones. Linear types get a null placeholder in
     * __Checksums that Finish fills.
     */
    private void InitCalculators(int[] hashCalculatorIndexes, EnumSet<HashType> hashTypes, boolean calculateLinearHash, boolean calculateBySegments, long segmentSizeInBytes)
    {
        __Checksums = new ChecksumCollection();
        
        __ChecksumCalculators = new ArrayList<>();
        
        int i = 0;
        for(HashType _t : hashTypes)
        {
            if(calculateLinearHash)
            {
                __ChecksumCalculators.add(new ChecksumCalculator(hashCalculatorIndexes[i], _t));
                __Checksums.Add(_t, null, null);
                i++;
            }
            
            if(calculateBySegments)
            {
                __SegmentedCalculator = CreateSegmentedCalculator(hashCalculatorIndexes[i], _t, segmentSizeInBytes, __Disk.SectorSize());
                i++;
            }
        }
    }
    
    /**
     * Used as the consumer count for ReadSectors and as the number of Free calls on a failed read;
     * e.g. two linear calculators plus a segmented one give 3.
     */
    private int AllCalculatorsCount()
    {
        return __ChecksumCalculators.size() + (__SegmentedCalculator == null ? 0 : 1);
    }
    
    /**
     * A null buffer counts as Error. On Timeout, TimeoutRecoverySystem decides whether to go on,
     * and stops the run if it cannot recover; on Error the run stops once consecutive errors reach
     * the limit. The buffer is returned even on failure and the caller releases it.
     */
    private CopyBuffer PerformNextReading(long lba, int lbCount) throws ATADeviceException
    {
        DiskResult readingResult;
        CopyBuffer buffer = __Disk.ReadSectors(AllCalculatorsCount(), lba, lbCount, IOMode.DMA, 20000, false);
        if(buffer == null)
            readingResult = DiskResult.Error;
        else
            readingResult = buffer.DiskResult();
        
        // Checking power first sets __Stopped for a detached or unpowered disk, which skips the
        // timeout recovery below.
        if(readingResult != DiskResult.Ok)
            CheckIfPoweredOff();
        
        if(readingResult.equals(DiskResult.Timeout) && !__Stopped)
        {
            TimeoutRecoverySystem trs = new TimeoutRecoverySystem(__Disk, 
                                                                  __ConsecutivePowerCycles, 
                                                                  __MaxPowerCycles, 
                                                                  RECOVERY_TIMEOUT, 
                                                                  __ReadyTimeoutAfterPowerCycle, 
                                                                  this,//Loggable
                                                                  GPIOMediator.Instance());
            
            // Lets the recovery see a Stop call from another thread through the volatile flag.
            trs.SetStopChecker(new StopCheckable()
            {
                @Override
                public boolean IsStopped() {return __Stopped;}
            });
            
            CheckIfPoweredOff();
            
            if(!__Stopped && !trs.CheckTimeout(new Block(lba, lbCount)))
                StopProcessAndInformClient();
            
            // Carries the count across reads so the power-cycle limit applies to consecutive
            // timeouts; DataWasRead resets it.
            __ConsecutivePowerCycles = trs.ConsecutivePowerCycles();
        }
        else if(readingResult.equals(DiskResult.Error) && __ConsecutiveErrorsCount >= __MaxConsecutiveErrorsCount)
        {
            AddInfoForClient(IntermediateType.TooManyConsecutiveErrors);
            StopProcessAndInformClient();
        }
        
        return buffer;
    }
    
    /**
     * iSCSI disks are never checked; USB devices must reattach, and other disks must report
     * channel power. On failure only the stop flag is raised, with a DiskPoweredOff note for the
     * client.
     */
    private void CheckIfPoweredOff()
    {
        boolean stopIt = false;
        
        if(__Disk instanceof IScsiDisk)
            return;
            
        if(__Disk instanceof USBDevice)
        {
            if(!__Disk.Channel().WaitDeviceAttached())
                stopIt = true;
        }
        else if(!__Disk.GetPowerOnChannel())
            stopIt = true;
        
        if(stopIt)
        {
            AddInfoForClient(IntermediateType.DiskPoweredOff);
            StopProcess();//Здесь происходит только остановка потока и больше ни чего
        }
    }
    
    private void DataWasRead()
    {
        __ConsecutiveErrorsCount = 0;
        __ConsecutivePowerCycles = 0;
    }
    
    private void AddInfoForClient(IntermediateType type)
    {
        AddLogLine(type, 0);
    }
    
    /**
     * Setting the flag first means the following PutResultToCache returns at once if the cache is
     * full instead of blocking.
     */
    private void StopProcessAndInformClient()
    {
        StopProcess();
        AddInfoForClient(IntermediateType.StopProcess);
    }

    /**
     * Reads sectorCount sectors from startSector in blocks of blockSize, hashing and reporting
     * each one. It calls itself on a failed multi-sector block, and that call hashes and reports
     * the block's pieces, so the outer loop only moves past the block.
     */
    protected void StartProcess(long startSector, long sectorCount, long blockSize)
    {
        long currentStartSector = startSector;
        long sectorsLeft = sectorCount;
        CopyBuffer diskBuffer = null;
        try
        {
            while(sectorsLeft > 0 && !__Stopped)
            {
                // Skipped sectors still add to the calculated count; blockSize stays reduced after
                // the skip, e.g. skipping 5 with a block of 16 leaves later reads at 5 sectors.
                if(__SectorsToSkip > 0)//Подготовились перед запуском алгоритма и по причине ошибки пришли сюда
                {
                    blockSize = Math.min(blockSize, __SectorsToSkip);
                    PutResultToCache(CreateResult(IntermediateType.ManualJump, currentStartSector, (int)blockSize), blockSize);
                    __SectorsToSkip -= blockSize;
                    sectorsLeft -= blockSize;
                    currentStartSector += blockSize;
                    
                    if(sectorsLeft < blockSize)
                        blockSize = sectorsLeft;
                        
                    continue;
                }
                
                // With only segmented hashing, a block may not exceed what the segmented
                // calculator accepts in one update.
                if(__ChecksumCalculators.isEmpty() && __SegmentedCalculator != null)
                    blockSize = Math.min(blockSize, __SegmentedCalculator.MaxPossibleUpdateSize());
                
                diskBuffer = PerformNextReading(currentStartSector, (int)blockSize);

                // A stop raised during the read, by power loss or failed recovery, ends this level
                // without hashing.
                if(__Stopped)
                {
                    return;
                }
                
                // Byte length handed to the linear calculators, e.g. 16 sectors of 512 bytes give
                // 8192.
                int bufferSize = (int)blockSize*__Disk.SectorSize();
                DiskResult scsiResult;
                
                if(diskBuffer == null)
                    scsiResult = DiskResult.Error;
                else
                    scsiResult = diskBuffer.DiskResult();
                
                boolean isReadingError = !scsiResult.equals(DiskResult.Ok);
                
                // Status is read right after the read so it can go into this block's result.
                ATAStatus status = __Disk.ReadStatusImmediate();
                
                if(isReadingError)
                {
                    if(diskBuffer != null)
                    {
                        // Free is called once per calculator, the same count passed to ReadSectors
                        // for this read.
                        for(int i = 0; i < AllCalculatorsCount(); i++)
                            CopyBufferManager.Instance().Free(diskBuffer);
                    }
                    
                    diskBuffer = null;
                    
                    CheckIfPoweredOff();

                    // A single failed sector is either hashed as the pattern or ends the run. A
                    // larger failed block is re-read in pieces of __MaxSmallReadBlockCount, or
                    // single sectors once the block is no larger than that; e.g. with a maximum of
                    // 256, a failed 256 block becomes sixteen 16-sector reads, and a failed
                    // 16-sector piece becomes 16 single reads.
                    if(blockSize == 1)
                    {
                        if(!__StopOnFirstError)
                        {
                            // An unreadable sector is hashed as the fill pattern
                            diskBuffer = __PatternStandartCopyBuffer;
                            __ConsecutiveErrorsCount += blockSize;
                        }
                        else
                        {
                            // Records the bad sector, stops, then adds the stop note; the note is
                            // dropped if the cache is already full.
                            PutResultToCache(CreateResult(IntermediateType.None, scsiResult, currentStartSector, (int)blockSize, status), blockSize);
                            
                            StopProcess();
                            
                            PutResultToCache(CreateResult(IntermediateType.HashingStoppedOnFirstBad, currentStartSector, (int)blockSize), blockSize);
                            
                            return;
                        }
                    }
                    else
                    {
                        // Re-read the failed block in smaller pieces
                        StartProcess(currentStartSector, blockSize, blockSize > __MaxSmallReadBlockCount ? __MaxSmallReadBlockCount : 1);
                    }
                }
                else
                    DataWasRead();
                
                // Only good data or the pattern buffer reach here; after a recursive re-read the
                // buffer is null.
                if(diskBuffer != null)
                {
                    if(__Stopped)
                        return;
                    
                    for(ChecksumCalculator calc : __ChecksumCalculators)
                        calc.Update(diskBuffer, bufferSize, currentStartSector);
                
                    // The segmented calculator takes a sector count and the error flag rather than
                    // a byte length.
                    if(__SegmentedCalculator != null)
                        __SegmentedCalculator.Update(diskBuffer, currentStartSector, (int)blockSize, isReadingError);
                }

                // A recursive re-read reports its own pieces, so nothing is recorded here for the
                // failed block.
                if(diskBuffer != null)
                    PutResultToCache(CreateResult(IntermediateType.None, scsiResult, currentStartSector, (int)blockSize, status), blockSize);
                        
                sectorsLeft -= blockSize;
                currentStartSector += blockSize;
                
                // Evaluated before the block shrinks, because it must describe the sector just
                // handled.
                boolean jumpNeeded = isReadingError && blockSize == 1 && __ChecksumCalculators.isEmpty() && __SegmentedCalculator != null;
                
                // Shrinks the final block, e.g. 1000 sectors in blocks of 256 leave 232 for the
                // last read.
                if(sectorsLeft < blockSize)
                    blockSize = sectorsLeft;
                
                // With only segmented hashing, skip up to where the segmented calculator continues
                if(jumpNeeded)
                    __SectorsToSkip = __SegmentedCalculator.GetCurrentStartLba() - currentStartSector;
            }
        }
        catch(Exception ex)
        {
            // Frees the buffer once and stops the run, reporting to the client, on any exception.
            if(diskBuffer != null)
                CopyBufferManager.Instance().Free(diskBuffer);
            
            AtolaLogger.WriteError(ex);
            StopProcessAndInformClient();
        }
    }
    
    protected IntermediateResult CreateResult(IntermediateType type, DiskResult diskResult, long lba, int lbCount, ATAStatus status)
    {
        return new IntermediateResult(type, diskResult, lbCount, status);
    }
    
    protected IntermediateResult CreateResult(IntermediateType type, long lba, int lbCount)
    {
        return new IntermediateResult(type, lba, lbCount);
    }

    protected void StartCalculators()
    {
        for(ChecksumCalculator calc : __ChecksumCalculators)
            calc.start();
        
        if(__SegmentedCalculator != null)
            __SegmentedCalculator.start();
    }
    
    /**
     * notify wakes a producer blocked in PutResultToCache so it sees the flag and returns.
     */
    protected void StopProcess()
    {    
        synchronized(__ResultsMonitor)
        {
            __Stopped = true;
            __ResultsMonitor.notify();
        }
    }
    
    /**
     * Checksums are stored and buffers freed before __IsFinished is set, so Stop returns only
     * after results are complete.
     */
    protected void Finish()
    {
        __Disk.CancelAbortCurrentOperation();
        
        for(ChecksumCalculator calc : __ChecksumCalculators)
        {
            calc.Stop();

            __Checksums.Set(calc.GetHashtype(), calc.GetChecksum());
        }
        
        StopSegmentHashing();
        
        __Disk.FreeAllCopyBuffers();
        
        synchronized(__FinishedMonitor)
        {
            __IsFinished = true;
            __FinishedMonitor.notifyAll();
        }
    }
    
    protected ArrayList<ChecksumCalculator> ChecksumCalculators()
    {
        return __ChecksumCalculators;
    }

    /**
     * Only clears the flag; it does not restart reading.
     */
    protected void ContinueProcess()
    {
        this.__Stopped = false;
    }
    
    public ChecksumCollection ChecksumCollection()
    {
        return __Checksums;
    }

    /**
     * Returns at once if already stopped. Otherwise it aborts the disk operation while reading is
     * still running, then polls every 10 ms until Finish has run, so a missed notify cannot hang
     * it.
     */
    @Override
    public void Stop()
    {
        try
        {
            if(__Stopped)
                return;

            if(!__IsFinished)
                __Disk.AbortCurrentOperation();

            StopProcess();
            
            synchronized(__FinishedMonitor)
            {
                while(!__IsFinished)
                    __FinishedMonitor.wait(10);
            }
        }
        catch(InterruptedException ex)
        {
            AtolaLogger.Write(ex);//Будем считать, что ошибки произошло не было
        }
    }

    @Override
    public boolean IsStopped()
    {
        return __Stopped;
    }
    
    @Override
    public ReadWritable Device()
    {
        return __Disk;
    }
    
    /**
     * Blocks while the cache is full, and discards the result if the worker is stopped. With
     * stop-on-first-error, only an Ok result adds its sectors to the count.
     */
    public void PutResultToCache(IntermediateResult intermediateResult, long lbCount)
    {
        synchronized(__ResultsMonitor)
        {
            while(__Results.size() >= MAX_RESULTS_COUNT)
            {
                if(__Stopped)
                {
                    AtolaLogger.Write("[WRONG PLACE!!!]");
                    return;
                }
                
                try
                {
                    __ResultsMonitor.wait();
                }
                catch(InterruptedException ex)
                {
                    AtolaLogger.WriteError(ex);
                }
            }
            
            __Results.add(intermediateResult);

            if(!__StopOnFirstError || intermediateResult.DiskResultAsInt() == DiskResult.Ok.ordinal())
                __CalculatedSectorsNumber += lbCount;
        }
    }
    
    /**
     * The current sector count is appended as the last element, then the cache and count are
     * cleared and a blocked producer is woken.
     */
    public Object[] TakeOutCalculatedSectorsNumber()
    {
        Object[] results;
        
        synchronized(__ResultsMonitor)
        {
            __Results.add(__CalculatedSectorsNumber);
            results = new Object[__Results.size()];
            __Results.toArray(results);
            __Results.clear();
            __CalculatedSectorsNumber = 0;
            __ResultsMonitor.notify();
        }
        
        return results;
    }
    
    @Override
    public void AddLogLine(IntermediateResult logLine)
    {
        PutResultToCache(logLine, 0);
    }
    
    /**
     * Wraps a client note as a zero-length Timeout result with a fixed status, so it never adds to
     * the sector count.
     */
    @Override
    public void AddLogLine(IntermediateType type, int sectorCount)
    {
        PutResultToCache(CreateResult(type, DiskResult.Timeout, 0, sectorCount, ATAStatus.Create((byte)0x50, (byte)0)), 0);
    }
    
    /**
     * The range is inclusive, e.g. sectors 0 to 999 give 1000, read first in blocks of min(max,
     * 1000).
     */
    @Override
    public void run()
    {
        StartCalculators();
        
        long sectorsLeft = __EndSector - __StartSector + 1;
        
        StartProcess(__StartSector, sectorsLeft, Math.min(__MaxReadBlockCount, sectorsLeft));
        
        Finish();
    }
    
    public boolean IsFinished()
    {
        return __IsFinished;
    }

    public int ConsecutiveErrorsCount()
    {
        return __ConsecutiveErrorsCount;
    }
    
    public long CalculatedSectorsNumber()
    {
        return __CalculatedSectorsNumber;
    }
    
    /**
     * Returns an empty array without segmented hashing; once the worker has finished, every flush
     * is treated as final.
     */
    public Object[] FlushSegmentedHashes(boolean finalFlush)
    {
        if(__SegmentedCalculator == null)
            return new Object[0];
        
        return ChecksumSegment.Pack(__SegmentedCalculator.FlushHashes(finalFlush || __IsFinished));
    }
    
    public void StopSegmentHashing()
    {
        if(__SegmentedCalculator != null)
            __SegmentedCalculator.Stop();
    }
}
