/*
 * Scans a sector range of a device for artifacts on its own thread. Blocks of up to 2 MiB are read
 * and copied into one direct buffer, and each good block is fed to an ArtifactsFacade on a
 * single-thread pool while the next block is read. A block that fails is re-read as 256-sector
 * pieces and then as single sectors; only single-sector failures are counted, and timeouts on ATA
 * disks go to TimeoutRecoverySystem. Per-block results go into a list capped at 1000 and guarded
 * by __ResultsMonitor, which the client drains with TakeOutAllResults. Stop aborts the device,
 * sets the stop flag and waits until Finish has released everything.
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
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.HelperCharset;
import Common.Regex.HyperscanException;

import MeltaNix.Imaging.Artifacts.ArtifactsFacade;
import MeltaNix.Loggable;
import MeltaNix.StopCheckable;
import MeltaNix.TimeoutRecoverySystem;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Futures;

import iscsi.IScsiDisk;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ArtifactsFinder extends Thread implements IDiskWorker, Loggable, IHexViewable
{

    /**
     * A failed block larger than this is re-read in pieces of this size; a failed block of this
     * size or smaller is re-read one sector at a time.
     */
    private static final int SMALL_BLOCK_SIZE = 256; // in sectors
    private static final int RECOVERY_TIMEOUT = 10000; // 10 sec.

    /**
     * Stays null when no regex, keyword, EXIF or BIP39 search is requested; StopProcess, Finish
     * and FlushArtifacts check for that.
     */
    private ArtifactsFacade __ArtifactMatcher;
    private final ReadWritable __Device;
    private final long __StartSector;
    private final long __EndSector;
    private final int __SectorSize;
    /**
     * Guards __Results and __ProcessedSectorsNumber, and is the monitor PutResultToCache waits on
     * while the list is full.
     */
    private final Object __ResultsMonitor;
    private volatile boolean __Stopped = false;
    /**
     * Sum of the lbCount of results queued since the last TakeOutAllResults, which resets it.
     */
    private long __ProcessedSectorsNumber = 0;
    private final ArrayList<Object> __Results;
    /**
     * Updated from TimeoutRecoverySystem after each timeout so repeated timeouts accumulate; both
     * counters go back to 0 in DataWasRead after any good read.
     */
    private int __ConsecutivePowerCycles = 0;
    /**
     * Raised only for single-sector failures; once it reaches 1500, the next Error read stops the
     * scan.
     */
    private int __ConsecutiveErrorsCount = 0;
    private final short __MaxPowerCycles = 2;
    private final long __MaxConsecutiveErrorsCount = 1500;
    private final int __ReadyTimeoutAfterPowerCycle;
    private volatile boolean __IsFinished = false;
    private final Object __FinishedMonitor = new Object();
    /**
     * One thread means at most one analysis runs at a time, which is what lets StartProcess reuse
     * a single copy buffer.
     */
    private final ExecutorService __Pool = Executors.newFixedThreadPool(1);
    /**
     * Latest good sector for the hex viewer, replaced at most every 245 ms and cleared after a
     * failed read.
     */
    private BlockWithData __HexViewerSector;

    private final Stopwatch __HexViewerSectorStopwatch = Stopwatch.createUnstarted();
    private static final int MAX_RESULTS_COUNT = 1000;


    public ArtifactsFinder(
            ReadWritable device,
            long startSector,
            long endSector,
            ArrayList<String> regularExpressions,
            ArrayList<String> somRegularExpressions,
            ArrayList<String> keywords,
            HelperCharset[] keywordsCharsets,
            boolean artifactExif,
            boolean BIP39,
            int readyTimeoutAfterPowerCycle
    ) throws HyperscanException, CharacterCodingException {
        if (device == null) {
            throw new IllegalArgumentException("device == null");
        }

        setName("ArtifactsFinder");
        __Device = device;
        __StartSector = startSector;
        __EndSector = endSector;
        __SectorSize = device.SectorSize();
        __ResultsMonitor = new Object();

        // The matcher is built only when there is something to search for.
        if (!regularExpressions.isEmpty() || !keywords.isEmpty() || !somRegularExpressions.isEmpty() || artifactExif || BIP39) {
            __ArtifactMatcher = new ArtifactsFacade(
                    regularExpressions,
                    somRegularExpressions,
                    keywords,
                    keywordsCharsets,
                    artifactExif,
                    BIP39,
                    __SectorSize,
                    true
            );
        }

        __Results = new ArrayList<>();

        __ReadyTimeoutAfterPowerCycle = readyTimeoutAfterPowerCycle;
    }

    /**
     * Reads with a 20,000 timeout; a null buffer counts as Error. Any non-Ok result triggers the
     * power check. A timeout on an ATA disk goes to recovery, and the scan stops when CheckTimeout
     * returns false. An Error after too many consecutive failures also stops it.
     */
    private CopyBuffer PerformNextReading(Block blockToRead) throws ATADeviceException
    {

        CopyBuffer buffer = __Device.Read(blockToRead, IOMode.DMA, 20_000, false, false);

        RefreshHexViewerSector(buffer, blockToRead);

        DiskResult readingResult;
        if (buffer == null) {
            readingResult = DiskResult.Error;
        } else
            readingResult = buffer.DiskResult();


        if (readingResult != DiskResult.Ok) {
            CheckIfPoweredOff();
        }

        boolean isDisk = __Device instanceof ATADisk;

        if (isDisk && readingResult.equals(DiskResult.Timeout) && !__Stopped) {
            // Recovery receives the current power-cycle count and the limit of 2; its count is
            // read back below.
            TimeoutRecoverySystem trs = new TimeoutRecoverySystem(__Device, __ConsecutivePowerCycles, __MaxPowerCycles, RECOVERY_TIMEOUT, __ReadyTimeoutAfterPowerCycle, this, GPIOMediator.Instance());
            // Lets recovery notice a Stop issued from another thread while it waits.
            trs.SetStopChecker(new StopCheckable() {
                @Override
                public boolean IsStopped() {
                    return __Stopped;
                }
            });

            CheckIfPoweredOff();

            if (!__Stopped && !trs.CheckTimeout(blockToRead)) {
                StopProcessAndInformClient();
            }

            __ConsecutivePowerCycles = trs.ConsecutivePowerCycles();

        } else if (readingResult.equals(DiskResult.Error) && __ConsecutiveErrorsCount >= __MaxConsecutiveErrorsCount) {
            AddInfoForClient(IntermediateType.TooManyConsecutiveErrors);
            StopProcessAndInformClient();
        }

        return buffer;
    }

    /**
     * iSCSI disks are skipped, USB devices must reattach, and other ATA disks must report power on
     * the channel; devices that are not ATA disks are never stopped here.
     */
    private void CheckIfPoweredOff() {

        boolean stopIt = false;

        if (__Device instanceof ATADisk) {
            ATADisk disk = (ATADisk) __Device;

            if (disk instanceof IScsiDisk)
                return;

            if (disk instanceof USBDevice) {
                if (!disk.Channel().WaitDeviceAttached())
                    stopIt = true;
            } else if (!disk.GetPowerOnChannel())
                stopIt = true;

            if (stopIt) {
                AddInfoForClient(IntermediateType.DiskPoweredOff);
                StopProcess();
            }
        }
    }

    private void DataWasRead() {
        __ConsecutiveErrorsCount = 0;
        __ConsecutivePowerCycles = 0;
    }

    private void AddInfoForClient(IntermediateType type) {
        AddLogLine(type, 0);
    }

    private void StopProcessAndInformClient() {
        StopProcess();
        AddInfoForClient(IntermediateType.StopProcess);
    }

    private void RefreshHexViewerSector(CopyBuffer result, Block block) {
        boolean replaceSector;

        if (result != null && result.Result().DiskResult() == DiskResult.Ok) {
            // Throttles copying to one sector every 245 ms; the stopwatch restarts on each
            // replacement.
            replaceSector = !__HexViewerSectorStopwatch.isRunning() || __HexViewerSectorStopwatch.elapsed(TimeUnit.MILLISECONDS) >= 245;

            if (replaceSector) {
                byte[] bytes = Helper.GetBytesFromByteBuffer(result.Buffer(), __Device.SectorSize());
                __HexViewerSector = new BlockWithData(block.LBA(), 1, bytes);
                __HexViewerSectorStopwatch.reset();
                __HexViewerSectorStopwatch.start();
            }
        } else {
            __HexViewerSector = null;
        }
    }

    /**
     * Recursive: if a 4096-sector block fails, StartProcess(lba, 4096, 256) re-reads it, and each
     * failing 256-sector piece becomes StartProcess(lba, 256, 1). Each call allocates its own
     * direct buffer sized from its block size.
     */
    protected void StartProcess(long startSector, long sectorsCount, long blockSize) {
        long currentStartSector = startSector;
        long sectorsLeft = sectorsCount;
        CopyBuffer diskBuffer = null;
        ByteBuffer buffer = ByteBuffer.allocateDirect((int) (blockSize * __Device.SectorSize()));

        try
        {

            // Begins with a completed future so the first wait returns at once.
            Future analyzeFuture = Futures.immediateFuture(null);

            while (sectorsLeft > 0 && !__Stopped)
            {

                Block blockToRead = new Block(currentStartSector, blockSize);

                diskBuffer = PerformNextReading(blockToRead);

                if (__Stopped)
                {
                    break;
                }

                DiskResult scsiResult = (diskBuffer == null) ? DiskResult.Error : diskBuffer.DiskResult();
                boolean isReadingError = !scsiResult.equals(DiskResult.Ok);
                // Status is read after every read so it can be attached to that block's result.
                ATAStatus status = __Device.ReadStatusImmediate();

                if (isReadingError)
                {
                    if (diskBuffer != null)
                    {
                        CopyBufferManager.Instance().Free(diskBuffer);
                    }

                    diskBuffer = null;

                    CheckIfPoweredOff();


                    // Only a single failed sector is queued as an error result and counted; a
                    // larger block's sectors are accounted for by the results of the recursive
                    // call.
                    if (blockSize == 1)
                    {
                        __ConsecutiveErrorsCount++;
                        PutResultToCache(
                                CreateResult(
                                        IntermediateType.None,
                                        scsiResult,
                                        currentStartSector,
                                        (int) blockSize,
                                        status
                                ), blockSize);
                    }
                    else
                    {
                        // Re-read the failed block in smaller pieces
                        StartProcess(currentStartSector, blockSize, blockSize > SMALL_BLOCK_SIZE ? SMALL_BLOCK_SIZE : 1);
                    }
                }
                else {
                    DataWasRead();
                }

                // After an error the buffer is already null, so a failed block is not queued
                // twice.
                if (diskBuffer != null) // Ok
                {
                    if (__Stopped)
                        break;

                    PutResultToCache(
                            CreateResult(
                                    IntermediateType.None,
                                    scsiResult,
                                    currentStartSector,
                                    (int) blockSize,
                                    status

                            ), blockSize);

                    // Wait for ready pool before reading data to main buffer
                    analyzeFuture.get();

                    // The limit is set to the bytes actually read. The copy overwrites the single
                    // shared buffer, so the previous analysis must have finished, as awaited just
                    // above.
                    diskBuffer.Buffer().rewind().limit(diskBuffer.Size());
                    buffer.rewind();
                    buffer.put(diskBuffer.Buffer());

                    // An effectively final alias that the anonymous Runnable can capture.
                    ByteBuffer bufferToAnalyze = buffer;

                    CopyBufferManager.Instance().Free(diskBuffer);
                    diskBuffer = null;

                    // Analyzing in other thread
                    analyzeFuture = __Pool.submit(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Waiting on Feed inside the pool thread makes analyzeFuture
                                // complete only when the analysis is done; failures are logged and
                                // the scan continues.
                                __ArtifactMatcher.Feed(bufferToAnalyze, blockToRead, false).get();
                            }
                            catch (Exception ex)
                            {
                                AtolaLogger.Write(ex);
                            }
                        }
                    });
                }

                sectorsLeft -= blockSize;
                currentStartSector += blockSize;

                // The last block shrinks to the remainder: 5000 sectors read in blocks of 4096
                // leaves 904, so the second block is 904 sectors.
                if (sectorsLeft < blockSize)
                {
                    blockSize = sectorsLeft;
                }
            }

            // Waits for the last analysis, so Finish, which runs after this returns in run, does
            // not close the matcher mid-feed.
            analyzeFuture.get();

        }
        catch (Exception ex)
        {
            // Any exception, including one from a future, ends this call's range; a buffer still
            // held is freed.
            AtolaLogger.Write(ex);

            if (diskBuffer != null)
            {
                CopyBufferManager.Instance().Free(diskBuffer);
            }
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

    protected void StopProcess()
    {
        // Setting the flag under the monitor and notifying wakes a PutResultToCache blocked on a
        // full list, which then returns without adding.
        synchronized (__ResultsMonitor)
        {
            __Stopped = true;
            if (__ArtifactMatcher != null)
                __ArtifactMatcher.Finish();
            __ResultsMonitor.notify();
        }
    }

    /**
     * Shuts down the pool, closes the matcher and releases the device before __IsFinished is set,
     * and notifyAll wakes the waiting Stop.
     */
    protected void Finish()
    {
        try
        {
            __Pool.shutdown();
            if (__ArtifactMatcher != null)
                __ArtifactMatcher.close();
            __Device.CancelAbortCurrentOperation();
            __Device.FreeAllCopyBuffers();
            synchronized (__FinishedMonitor)
            {
                __IsFinished = true;
                if (__ArtifactMatcher != null)
                    __ArtifactMatcher.Finish();
                __FinishedMonitor.notifyAll();
            }
        }
        catch (Exception ex)
        {
            AtolaLogger.Write(ex);
        }
    }

    @Override
    public void Stop()
    {
        try
        {
            if (__Stopped)
            {
                return;
            }

            // Aborting only while unfinished makes a blocked read return early.
            if (!__IsFinished)
            {
                __Device.AbortCurrentOperation();
            }

            StopProcess();

            synchronized (__FinishedMonitor)
            {

                // Polls every 10 ms until Finish has run on the worker thread.
                while (!__IsFinished)
                {
                    __FinishedMonitor.wait(10);
                }
            }
        }
        catch (InterruptedException ex)
        {
            AtolaLogger.Write(ex);
        }
    }

    @Override
    public boolean IsStopped()
    {
        return __Stopped;
    }

    @Override
    public ReadWritable Device() {
        return __Device;
    }

    public void PutResultToCache(IntermediateResult intermediateResult, long lbCount)
    {
        synchronized (__ResultsMonitor)
        {
            // Blocks while 1000 results are pending; a result arriving after a stop is dropped. An
            // interrupt is logged and the wait resumes.
            while (__Results.size() >= MAX_RESULTS_COUNT)
            {
                if (__Stopped) {
                    AtolaLogger.Write("[WRONG PLACE!!!]");
                    return;
                }
                try
                {
                    __ResultsMonitor.wait();
                }
                catch (InterruptedException ex)
                {
                    AtolaLogger.WriteError(ex);
                }
            }

            __Results.add(intermediateResult);
            __ProcessedSectorsNumber += lbCount;
        }
    }

    public Object[] TakeOutAllResults()
    {
        synchronized (__ResultsMonitor)
        {
            // The array always ends with the processed-sector total, so it has at least one
            // element even when no results are queued; notify wakes a producer waiting on a full
            // list.
            __Results.add(__ProcessedSectorsNumber); // Add in the end the calculated sectors number
            Object[] results = new Object[__Results.size()];
            __Results.toArray(results);
            __Results.clear();
            __ProcessedSectorsNumber = 0;
            __ResultsMonitor.notify();
            return results;
        }
    }

    @Override
    public void AddLogLine(IntermediateResult logLine) {
        PutResultToCache(logLine, 0);
    }

    @Override
    public void AddLogLine(IntermediateType type, int sectorCount) {
        // Log lines become results with a Timeout disk result, fixed status bytes and an lbCount
        // of 0, so they add nothing to the sector total.
        PutResultToCache(CreateResult(type, DiskResult.Timeout, 0, sectorCount, ATAStatus.Create((byte) 0x50, (byte) 0x00)), 0);
    }

    @Override
    public void run()
    {
        // The end is inclusive: start 0 and end 999 give 1000 sectors. The block limit of 2 MiB is
        // 4096 sectors of 512 bytes, or 512 sectors of 4096 bytes.
        long sectorsLeft = __EndSector - __StartSector + 1;
        int maxBlockSize = 2 * 1024 * 1024 / __SectorSize;

        StartProcess(__StartSector, sectorsLeft, Math.min(maxBlockSize, sectorsLeft));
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
        return __ProcessedSectorsNumber;
    }

    public ByteBuffer FlushArtifacts() {
        // Without a matcher, returns a 4-byte direct buffer holding the int 0, with its position
        // reset by clear.
        return __ArtifactMatcher != null ?
                __ArtifactMatcher.Flush() :
                ByteBuffer.allocateDirect(Integer.BYTES).putInt(0).clear();
    }

    @Override
    public BlockWithData GetHexViewerSector() {
        return __HexViewerSector;
    }
}
