package MeltaNix.Imaging;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWritable;
import DalmeTix.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Pair;
import Common.Regex.HyperscanException;

import Communication.CommunicationException;

import DataMining.EncryptionVolumeFinder;
import DataMining.SignatureFinder;

import MeltaNix.Imaging.Artifacts.ArtifactsFacade;
import MeltaNix.Imaging.Entropy.EntropyCalculator;
import MeltaNix.Imaging.Entropy.EntropyResult;
import MeltaNix.StopCheckable;
import MeltaNix.TimeoutRecoverySystem;
import MeltaNix.UnitCore;
import MeltaNix.Workers.IHexViewable;

import Hashing.ChecksumSegment;
import Hashing.DigestState;
import Hashing.HashEngine;
import Hashing.HashType;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reading thread to copy data from source disk to target device
 */
public final class Imager implements IDiskWorker, IHexViewable {

    private volatile boolean __IsStopped;
    private volatile boolean __IsPrepared;

    private final RemoteImager __Remote;
    private Settings __Settings;
    /**
     * Written by ApplySettingsOnServer and taken by the imaging thread between blocks.
     */
    private final AtomicReference<Settings> __ModifiedSettings = new AtomicReference<>(null);
    private final ReadWritable __Source;
    private final ReadWritable[] __AllTargets;     // all target devices, local or remote
    private final ReadWritable[] __LocalTargets;   // subset of above - only local devices
    private final ReadWritable[] __RemoteTargets;  // subset of above - only remote devices

    private ImagerState __State;

    private final ImagerStats __Stats;

    private HashEngine __HashEngine;
    private ArtifactsFacade __ArtifactMatcher;
    private volatile boolean __StopArtifactMatcher = false;
    private SignatureFinder __SignatureFinder;
    private volatile boolean __StopSignatureFinder = false;
    private EntropyCalculator __EntropyCalculator;
    private volatile boolean __StopEntropyCalculation = false;

    private static final int WRITE_TIMEOUT = 10000; // 10 seconds
    private BlockWithData __HexViewerSector;
    private final Stopwatch __HexViewerSectorStopwatch = Stopwatch.createUnstarted();

    private boolean __PauseImaging = false;

    // Infinite loop should pause while 2 conditions met, so we should wait Finalization is completed (1st thread) and after that
    // for Unpause call (main thread). After unpause we reset the barrier and notify pause object monitor, so we can be sure that
    // Imaging loop won't enter inside the loop again
    private final CyclicBarrier __PauseBarrier = new CyclicBarrier(2);

    private final Object __PauseMonitor = new Object();

    private ATAStatus __LastErrorStatus = ATAStatus.ReadyStatus(); // error byte of disk's status after failed read from source

    /**
     * Holds at most one pending jump. It is set from other threads and consumed by the imaging
     * thread.
     */
    private final AtomicReference<ImagingJump> __Jump = new AtomicReference<>(null);

    private final GPIOMediator __Gpio;

    private boolean __TerminatedDueToConnectionLoss = false;

    // The reason for the termination
    // Used on the client side to distinguish between errors and successful completion
    private IntermediateType __TerminatedReason  = IntermediateType.None;

    /**
     * Constructs Imager instance
     *
     * @param source       Source disk
     * @param remoteImager Instance of remote imager for which this imager works as worker
     * @param settings     Client settings to verify
     * @param controllers  List of all ATA controllers available for imaging (to collect statistics to remote imager)
     */
    public Imager(ReadWritable source, RemoteImager remoteImager, Settings settings,
                  ATAController[] controllers) throws ImagerException, IOException, ATADeviceException, HyperscanException {

        Preconditions.checkNotNull(remoteImager);
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(controllers);

        __Gpio = GPIOMediator.Instance();

        __Remote = remoteImager;
        __Settings = settings;

        __Stats = new ImagerStats(controllers);

        // prepare source device

        __Source = source;

        ArrayList<String> regexes = settings.GetArtifactRegex();
        ArrayList<String> somRegexes = settings.GetArtifactSOMRegex();
        ArrayList<String> keywords = settings.GetArtifactKeywords();
        // The matcher is built only when at least one artifact criterion is set. A null matcher
        // means artifact search is skipped.
        if (!regexes.isEmpty() || !keywords.isEmpty() || !somRegexes.isEmpty() || settings.GetArtifactExif()
                || settings.GetBIP39()) {
            __ArtifactMatcher = new ArtifactsFacade(
                    regexes,
                    somRegexes,
                    keywords,
                    settings.GetKeywordsEncoding(),
                    settings.GetArtifactExif(),
                    settings.GetBIP39(),
                    __Source.SectorSize(),
                    false); // do not combine matches by the same sector
        }

        /// prepare target devices

        __AllTargets = ImagingHelper.GetTargets(controllers, settings, __Remote);

        // Iterables.filter keeps the order of __AllTargets, which CombineResults relies on.
        __LocalTargets = Iterables.toArray(
                Iterables.filter(Arrays.asList(__AllTargets), new Predicate<ReadWritable>() {
                    public boolean apply(ReadWritable t) {
                        return !(t instanceof RemoteTarget);
                    }
                }), ReadWritable.class);

        __RemoteTargets = Iterables.toArray(
                Iterables.filter(Arrays.asList(__AllTargets), new Predicate<ReadWritable>() {
                    public boolean apply(ReadWritable t) {
                        return t instanceof RemoteTarget;
                    }
                }), ReadWritable.class);

        __IsPrepared = false;
    }

    private boolean HasRemoteTargets() {
        return __RemoteTargets.length > 0;
    }

    // Finalize work - free remaining resources
    // Called when imaging was terminated/crashed
    private void Finalize() {

        if (__HashEngine != null) {
            __HashEngine.Stop();
        }

        __IsPrepared = false;

        // close artifact matcher
        if (__ArtifactMatcher != null) {
            try {
                __ArtifactMatcher.close();
            } catch (Exception ex) {
                AtolaLogger.WriteError(ex);
            }
        }

        __Remote.ImagingFinished(__TerminatedDueToConnectionLoss ? IntermediateType.ConnectionLost : __TerminatedReason);

        // Release any process paused by barrier
        __IsStopped = true;
        // The order matters: clearing the pause flag before reset() lets a Pause(true) caller
        // broken by the reset treat it as completion rather than an error.
        __PauseImaging = false;
        __PauseBarrier.reset();
    }

    /**
     * Check if last read went without errors or we should stop retry on 2 passes
     */
    private boolean NoMoreNeedToReRead(CopyBuffer buffer, int reReadCount) {
        // True when the re-read loop may advance to the next piece: the read succeeded, a single
        // sector was tried, or a non-last pass piece is smaller than MaxBlockSize. When it is
        // false, the caller's continue repeats the same piece, because reReadLba is not advanced.
        return
                (buffer.DiskResult() == DiskResult.Ok) ||
                        (reReadCount == 1) ||
                        (!IsLastPass() && reReadCount < __State.MaxBlockSize());
    }

    /**
     * Look for block which can be imaged on next pass
     *
     * @return Next block or null if imaging can not proceed to next pass
     */
    private Block ProceedToNextPass() {

        try {
            boolean isAnythingToRead = true;

            while (isAnythingToRead) {

                // Pass numbers are zero-based indexes into Passes(), so no pass follows the last
                // index.
                if (__State.PassNumber() + 1 >= __Settings.Passes().length) {
                    return null;
                }

                __State.ProceedToNextPass(__Settings);

                Block cursor = __State.Cursor();

                Thread.sleep(100);

                // Passes with nothing left to read are skipped. A pass whose search finds no block
                // is marked completed, and the loop tries the next one.
                isAnythingToRead = __Remote.CheckIfAnythingToRead(cursor, __State.IsReverseDirection());
                if (isAnythingToRead) {

                    __Remote.OnProceedToNextPass(__State);

                    Block nextBlock = __Remote.FindNextBlockInternal(cursor, __State.IsReverseDirection());

                    if (nextBlock != null) {
                        return nextBlock;
                    }

                    if (__IsStopped) { // has break from inner loop
                        return null;
                    }

                    __State.OnPassCompleted(__State.PassNumber());
                }
            }

            return null;

        } catch (Throwable e) {
            // Any failure ends the passes. A null return makes FindNextBlock stop imaging.
            AtolaLogger.WriteError(e);

            return null;
        }
    }

    /**
     * Refresh last read sector for the hex viewer on the UI
     */
    private void RefreshHexViewerSector(CopyBuffer result, Block block) {
        if (result.Result().DiskResult() == DiskResult.Ok) {
            // Refreshes the hex viewer at most about every 245 ms, taking the first sector of the
            // block. A failed read clears it.
            if (!__HexViewerSectorStopwatch.isRunning() || __HexViewerSectorStopwatch.elapsed(TimeUnit.MILLISECONDS) >= 245) {
                byte[] bytes = Helper.GetBytesFromByteBuffer(result.Buffer(), __Source.SectorSize());
                // set the raw buffer to the current sector
                __HexViewerSector = new BlockWithData(block.LBA(), 1, bytes);
                __HexViewerSectorStopwatch.reset();
                __HexViewerSectorStopwatch.start();
            }
        } else {
            __HexViewerSector = null;
        }
    }

    /**
     * Wait for finish image to any targets and stop all work if necessary
     *
     * @param task Future with info whether to stop process or not on each image finish for each block
     */
    private void WaitTargetsAndStopIfNeeded(Future<Boolean> task) throws InterruptedException, ExecutionException {

        if (task == null) {
            // Reached when imaging ends before any block was handed to the targets.
            AtolaLogger.WriteWarning("WaitTask: task is null");
            return;
        }

        if (task.get()) {
            // Some target (probably offline) return error and Stop(); was called
            Stop();
        }
    }

    /**
     * Close ex fat image file if there is one and write hash values to hash tree MD5 and SHA1
     */
    private void CloseExFatImageFileTargetsAndWriteHash() {
        for (ReadWritable local : __LocalTargets) {
            if (local instanceof ExFatImageFileTarget) {

                if (__HashEngine != null) {

                    String md5 = null;
                    String sha1 = null;

                    // Only the MD5 and SHA1 values that are actually computed are stored. A
                    // missing type is passed as null.
                    for (DigestState state : __HashEngine.GetStates()) {
                        if (state.Type() == HashType.htMD5) {
                            md5 = __HashEngine.GetChecksum(HashType.htMD5);
                        } else if (state.Type() == HashType.htSHA1) {
                            sha1 = __HashEngine.GetChecksum(HashType.htSHA1);
                        }
                    }

                    ((ExFatImageFileTarget) local).SetHashesToEWF(md5, sha1);
                }

                ((ExFatImageFileTarget) local).Close();
            }
        }
    }

    /**
     * Calculate sector which we should use for 1-2 pass reading
     */
    private long CalculateReReadLba(Block block, DiskResult readResult) {
        long reReadLba = __State.IsReverseDirection() ? block.LastLBA() : block.LBA();

        if ((readResult == DiskResult.Ok) || ((!__State.IsReverseDirection()))) {
            return reReadLba;
        }

        // Reverse re-reads start at the tail of the failed block and walk down. For example, with
        // LastLBA 1255 and a re-read count of 16, the first re-read covers 1240..1255. On the last
        // pass the count is 1, so it starts at LastLBA itself. When the count is 0 this value is
        // never used, because no re-read happens.
        return reReadLba - (CalculateReReadCount(block, 0) - 1);
    }

    /**
     * Wait finish or error for all targets and for remote client for last written block
     */
    private void WaitTargetsAndBlockProcessed(Future<Boolean> targetsLastTask
    ) throws InterruptedException, ExecutionException {

        WaitTargetsAndStopIfNeeded(targetsLastTask);

        if (!__IsStopped) {
            // Once stopped, the remote side is not waited for.
            __Remote.WaitLastBlockProcessed(); // wait for remote to process last block
        }
    }

    /**
     * Stop imaging due to loss of connection with remote client
     */
    private void StopImagingDueToConnectionLoss() {
        __TerminatedDueToConnectionLoss = true;
        Stop();
    }

    /**
     * Write source block to targets; starts collect artifacts for block when needed
     *
     * @param block File block
     * @return Result from targets
     */
    private DiskResult[] WriteBlock(final Block block, final CopyBuffer buffer, DiskResult readResult
    ) throws InterruptedException, BrokenBarrierException, ExecutionException {

        final ArrayList<Future<DiskResult>> writingTasks = new ArrayList<>(__LocalTargets.length);

        Future<DiskResult[]> remoteWritingTask = null;

        for (final ReadWritable device : __LocalTargets) {

            Future<DiskResult> task = UnitCore.Instance().RunAsync(() -> {

                // if source device has sector size different from target device - scale block size and LBA accordingly
                final int sectorFactor = __Source.SectorSize() / device.SectorSize();

                DiskResultWithData result = device.Write(
                        buffer, block.LBA() * sectorFactor, block.CountAsInt() * sectorFactor, WRITE_TIMEOUT);

                __Stats.UpdateSpeedStats(device, result.OperationTime());

                return result.DiskResult();

            });

            writingTasks.add(task);
        }

        if (HasRemoteTargets()) {
            remoteWritingTask = UnitCore.Instance().RunAsync(() -> {
                DiskResult[] remoteResults;

                try {
                    remoteResults = __Remote.WriteRemoteTargets(block);

                    if (remoteResults == null || (remoteResults.length != __RemoteTargets.length)) {
                        remoteResults = new DiskResult[__RemoteTargets.length]; // return all "Ok"
                    }

                } catch (CommunicationException e) {
                    StopImagingDueToConnectionLoss();

                    remoteResults = new DiskResult[__RemoteTargets.length];

                    for (int i = 0; i < remoteResults.length; i++) {
                        remoteResults[i] = DiskResult.Aborted;
                    }
                }

                return remoteResults;
            });
        }

        // Artifacts, signatures, encryption scans, entropy and hashing all run while the target
        // writes are in flight, and each is awaited only after the write results are in.
        Future artifactsFuture = null;

        try {
            if (__ArtifactMatcher != null && (readResult == DiskResult.Ok) && !__StopArtifactMatcher) {
                artifactsFuture = __ArtifactMatcher.Feed(buffer.Buffer(), block, false);
            } else {
                artifactsFuture = Futures.immediateFuture(null);
            }
        } catch (Throwable ex) {
            AtolaLogger.WriteError(ex);
            artifactsFuture = Futures.immediateFuture(null);
        }

        // if we are encountered an error, we should not run signature finder
        // all terminating threads in UnitCore reused by user data processing threads
        final boolean analyseSignatures = __Settings.AnalyseSignatures() && (readResult == DiskResult.Ok);

        if (analyseSignatures && !__StopSignatureFinder) {
            __SignatureFinder.BeginCalculateSignatures(buffer, block.LBA());
        }

        long[] encryptedBlockSignature = EncryptionVolumeFinder.FindEncryptedSignatures(buffer, block);

        // A signature entry whose second element is 0 is logged as a BitLocker sector, using its
        // first element.
        if (encryptedBlockSignature != null && encryptedBlockSignature[1] == 0) {
            __State.AddLogLine(IntermediateType.BitlockedSector, (int) encryptedBlockSignature[0]);
        }

        String[] guidInfo = EncryptionVolumeFinder.GetVolumeGUID(buffer, block);
        if (guidInfo != null && guidInfo.length > 0 && !guidInfo[0].isEmpty()) {
            __Remote.BitlockerGUIDFound(guidInfo);
        }

        // see comment to signatures
        if (__EntropyCalculator != null && !__StopEntropyCalculation) {
            __EntropyCalculator.Calculate(buffer.Buffer(), block, (readResult != DiskResult.Ok));
        }

        final boolean updateHash = UpdateHash(block, buffer, readResult);

        DiskResult[] results;

        try {
            results = GetAllTasksResult(writingTasks, remoteWritingTask);
        } catch (Throwable e) {
            AtolaLogger.WriteError(e);

            // when exception occurred, write error to every target
            results = GetAllErrorsResults(__AllTargets.length);
        }

        DiskResult resultsSummary = CheckDiskResults(results);

        // wait till signatures are calculated anyway

        if (analyseSignatures && !__StopSignatureFinder) {
            __SignatureFinder.WaitApplySignatures();
        }

        // see comment to signatures
        if (__EntropyCalculator != null && !__StopEntropyCalculation) {
            __EntropyCalculator.WaitApplyCalculationResults();
        }

        // The hash must finish before rollback. If any target failed, the hash state is rolled
        // back so it does not include a block that was not written everywhere.
        if (updateHash) {

            // Hash update must always be completed
            __HashEngine.WaitForCalculation();

            if (resultsSummary != DiskResult.Ok) {
                __HashEngine.RollbackState();
            }
        }

        // if Write to targets not Ok, dont wait this result

        if (resultsSummary == DiskResult.Ok) {
            // wait till result for artifacts finding is ready
            artifactsFuture.get();
        }

        return results;
    }

    /**
     * Update hash engine with data
     *
     * @param block      File block
     * @param buffer     Buffer with data to get hash for
     * @param readResult Disk result when read data to buffer
     * @param wait       Wait for HashEngine completion instead of only signalling
     * @return true if we should call WaitForCalculation() when targets return a result
     */
    private boolean UpdateHash(Block block, CopyBuffer buffer, DiskResult readResult, boolean wait, boolean onlySegmented) {

        // Blocks ending past HashEndLba are not hashed. StopHashingOnFirstBadIfNeeded lowers that
        // limit.
        boolean updateHash = __Settings.IsHashingEnabled() && (block.LastLBA() <= __Settings.HashEndLba());

        if (updateHash) {

            // A new hash segment begins on the first hashed block of each pass.
            if (__State.PassNumber() != __State.LastSegmentedHashPassNumber()) {
                __HashEngine.StartNewHashSegment(block);
            }

            __State.UpdateLastSegmentHashPassNumber();

            boolean isError = readResult != DiskResult.Ok;

            if (onlySegmented && !isError) {
                __HashEngine.UpdateSegmentedCalculators(buffer, block);
            } else {
                // we use same function to signal incorrectly imaged sectors
                __HashEngine.Update(buffer, block, isError);
            }

            if (wait) {
                __HashEngine.WaitForCalculation();
            }
        }

        return updateHash;
    }

    private boolean UpdateHash(Block block, CopyBuffer buffer, DiskResult readResult) {
        return UpdateHash(block, buffer, readResult, false, false);
    }

    private boolean IsHashingUsedAnyhow() {
        // Linear hashing and E01 targets need a continuous sector stream, so failed sectors must
        // still pass through as pattern data.
        return  (__Settings.IsHashingEnabled() && __Settings.HashLinear()) || HasE01Target();
    }

    private boolean HasE01Target() {
        // Only remote targets are inspected for E01 files.
        for (ReadWritable target: __RemoteTargets) {
            if (target == null)
                continue;

            if (target instanceof RemoteTarget) {
                RemoteTarget remoteTarget = (RemoteTarget) target;
                if (remoteTarget.IsE01File()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if block should be written to disk or skipped(not retried)
     *
     * @param readResult Disk result when read data from source
     * @param sectorCount       Size of reading block in sectors
     * @return true if block must be written, false if we should skip it
     */
    private boolean MustBlockBeWritten(DiskResult readResult, int sectorCount, boolean isBlockBeingReRead) {

        // Successful reads are always written. On the last pass a failed block is written only
        // when the pattern fill or some hash needs every sector. Without a re-read this applies
        // only to single-sector blocks, since larger failed blocks are split and written piece by
        // piece.
        if (readResult == DiskResult.Ok) {
            return true;
        }

        if (IsLastPass()) {

            boolean mustFillOrHash = __Settings.FillWithUnreadablePattern() || IsHashingUsedAnyhow();

            return !isBlockBeingReRead ? sectorCount == 1 && mustFillOrHash : mustFillOrHash;
        }

        // write only if we need to fill blocks that won't be repeated in imaging process with "unreadable" pattern specified
        return __Settings.FillWithUnreadablePattern() && !__State.IsRereadOnNonLastPass();
    }

    /**
     * @return Returns true if we finishing the last pass in imaging process
     */
    private boolean IsLastPass() {
        return (__State.PassNumber() + 1) >= (__Settings.Passes().length);
    }

    /**
     * Copy results from local and remote calls to all-targets array
     *
     * @throws ImagerException Failed to combine target arrays on combined
     */
    private DiskResult[] CombineResults(DiskResult[] localResults, DiskResult[] remoteResults) throws ImagerException {

        DiskResult[] allResults = new DiskResult[__AllTargets.length];
        int localIndex = 0;
        int remoteIndex = 0;

        // results order should correspond to the targets order

        for (int i = 0; i < __AllTargets.length; i++) {

            if (localIndex < __LocalTargets.length && __AllTargets[i] == __LocalTargets[localIndex]) {
                allResults[i] = localResults[localIndex];
                localIndex++;

            } else if (remoteIndex < __RemoteTargets.length && __AllTargets[i] == __RemoteTargets[remoteIndex]) {
                allResults[i] = remoteResults[remoteIndex];
                remoteIndex++;

            } else {
                throw new ImagerException("Error: target not in __AllTargets array");
            }
        }

        return allResults;
    }

    /**
     * Get result of local write call
     *
     * @param future Future representing current task
     * @return Task result
     */
    private DiskResult GetLocalTaskResult(Future<DiskResult> future) {

        try {
            return future.get();

        } catch (InterruptedException | ExecutionException ex) {
            return DiskResult.Error;
        }
    }

    /**
     * Get results of remote (network) call and combine them with local targets
     *
     * @param localResults All local target's results
     * @param future       Future representing current task
     * @return All target results including remote
     * @throws ImagerException
     */
    private DiskResult[] GetRemoteTaskResult(DiskResult[] localResults, Future<DiskResult[]> future) throws ImagerException {

        try {
            return future.get();

        } catch (InterruptedException | ExecutionException ex) {
            // remote targets only; the caller combines them with local results
            return GetAllErrorsResults(__RemoteTargets.length);
        }
    }

    /**
     * Get collection of sector result that all equals Error
     *
     * @param resultsCount Length of the collection
     * @return
     */
    private DiskResult[] GetAllErrorsResults(int resultsCount) {

        DiskResult[] errorResults = new DiskResult[resultsCount];

        Arrays.fill(errorResults, DiskResult.Error);

        return errorResults;
    }

    /**
     * Check if any result in given collection has aborted status
     * @param results Result of operation on all targets
     * @return true if aborted occurred else false
     */
    private boolean CheckForAnyAborted(DiskResult[] results) {
        for (int i = 0; i < results.length; i++) {
            if (results[i] == DiskResult.Aborted)
                return true; // only one abort is enough to be aware of someone losing connection.
        }
        return false;
    }

    /**
     * Check result of data transferring to all possible targets
     *
     * @param results Result of operation on all targets
     * @return First non-ok status in the collection or Ok if all sectors is ok
     */
    private DiskResult CheckDiskResults(DiskResult[] results) {

        DiskResult resultSummary = DiskResult.Ok;

        // Aborted is reported only if no other error exists. [Ok, Aborted, Error] gives Error, and
        // [Aborted, Ok] gives Aborted. A null entry also counts as non-Ok.
        for (DiskResult result : results) {

            if (result != DiskResult.Ok) {

                resultSummary = result;

                if (resultSummary != DiskResult.Aborted) {
                    return resultSummary;
                }
            }
        }

        return resultSummary;
    }

    /**
     * Get results of data transfer to all targets and combine it together
     *
     * @param remoteTask Future object representing the remote targets task
     * @return Array of results of all targets
     * @throws ImagerException
     */
    private DiskResult[] GetAllTasksResult(ArrayList<Future<DiskResult>> tasks, Future<DiskResult[]> remoteTask)
            throws ImagerException {

        DiskResult[] results = new DiskResult[tasks.size()];

        for (int i = 0; i < tasks.size(); i++) {
            results[i] = GetLocalTaskResult(tasks.get(i));
        }

        // combine all target's results
        if (remoteTask != null) {
            results = CombineResults(results, GetRemoteTaskResult(results, remoteTask));
        }

        return results;
    }

    /**
     * Read block from source disk
     *
     * @param block     Block to read
     * @param processedSectorsInBlock Count of sectors in block already read, except currently reading
     * @return Read result
     * @throws ATADeviceException
     */
    private CopyBuffer ReadBlock(final Block block, int processedSectorsInBlock, boolean performReread
    ) throws ATADeviceException {

        Preconditions.checkArgument(block.Count() > 0);

        boolean blockMustBeWritten = false;

        CopyBuffer result = ReadSectors(block, false);

        try {
            if (__IsStopped) {
                return result;
            }

            if (result.DiskResult() == DiskResult.Ok) {
                blockMustBeWritten = true;
                return result;
            }

            // ReadLong is a last-resort single-sector attempt on the last pass, limited to SATA
            // and IDE ports.
            if (CanUseReadLong(block)) {
                // A discarded buffer must drop both holds when remote targets exist, because only
                // the replacement result reaches the finally below.
                FreeBufferOnceOrTwice(result);

                result = ReadSectors(block, true);

                if (__IsStopped) {
                    return result;
                }

                if (result.DiskResult() == DiskResult.Ok) {
                    blockMustBeWritten = true;
                    __State.AddLogLine(IntermediateResult.CreateReadLongResult(block, __State.IsReverseDirection()));
                    return result;
                }
            }

            // add error to log either in case of no repeated reads
            // or if current sector is the last one to be read
            final boolean logError = ((CalculateReReadCount(block, processedSectorsInBlock) == 0) || performReread);

            if (logError) {
                __State.AddLogLine(
                        IntermediateResult.CreateError(block, result.DiskResult(),
                                __LastErrorStatus, __State.IsReverseDirection() ? (byte) 1 : 0));
            }

            blockMustBeWritten = FillBufferIfNecessary(block, result, performReread);

            return result;
        } finally {
            // We always should free buffer
            if (HasRemoteTargets()) {
                // buffer will not be used anymore by remote client
                if (blockMustBeWritten) {
                    __Remote.SendBlockRemote(block, result);
                } else {
                    CopyBufferManager.Instance().Free(result);
                }
            }

        }
    }

    /**
     * Check criteria of whether we can use ReadLong
     */
    private boolean CanUseReadLong(Block block) {
        PortCommutation port = __Source.Channel().Port();

        return __Settings.UseReadLong() &&
                IsLastPass() &&
                block.Count() == 1 &&
                (port == PortCommutation.SATA || port == PortCommutation.IDE);
    }

    /**
     * Free if buffer does not have additional dependencies
     */
    private void FreeBufferOnceOrTwice(CopyBuffer result) {
        // Note: invalid result with ErrorReading status must be freed before returning "result"
        // otherwise later usage in code would lead to ArrayIndexOutOfBoundsException
        CopyBufferManager.Instance().Free(result);

        if (HasRemoteTargets()) {
            // buffer will not be used anymore by remote client
            CopyBufferManager.Instance().Free(result);
        }

    }

    /**
     * Do secondary actions on read sectors from source: changing context and measure timings
     */
    private CopyBuffer ReadSectors(Block block, boolean useReadLong) throws ATADeviceException {

        CopyBuffer result = __Source.Read(block, Pass().IOMode(), Pass().Timeout(), useReadLong, HasRemoteTargets());

        __Stats.UpdateSpeedStats(__Source, result.OperationTimeInMicroseconds());

        DiskResult res = result.DiskResult();

        RefreshHexViewerSector(result, block);

        if (res == DiskResult.Ok) {
            __State.ClearAllConsecutiveCounters();
            return result;
        }

        if (__IsStopped) {
            return result;
        }

        // A lost source is logged as DiskPoweredOff and stops imaging before any timeout recovery
        // is attempted.
        if (!HasSourcePower()) {
            __State.AddLogLine(IntermediateType.DiskPoweredOff, 0);
            Stop();

            return result;
        }

        DarthVader darthVader = DarthVader.GetCurrent(__Source.Channel());
        // The error status is taken from the emulator when one is bound to the channel, and from
        // the status register otherwise. Its error byte is later reported with the block.
        __LastErrorStatus = (darthVader != null) ?
                darthVader.ReadError(block.LBA(), block.CountAsInt()) : ReadStatus();

        if (!CheckTimeout(res, block)) {
            return result;
        }
        return result;
    }

    /**
     * Check if power-cycled device back again after all the faults we have caused
     */
    private boolean HasSourcePower() {
        PortCommutation port = __Source.Channel().Port();

        // iSCSI is always treated as powered. USB, PCI and Thunderbolt devices are checked by
        // waiting for reattachment. All other ports are checked through GPIO power.
        if (port == PortCommutation.iSCSI) {
            return true;
        }

        if (port == PortCommutation.USB || port == PortCommutation.PCI || port == PortCommutation.Thunderbolt) {
            return (__Source.Channel().WaitDeviceAttached());
        }

        return __Gpio.DevicePower(__Source.Channel().GPIOIndex());
    }

    private boolean CheckTimeout(DiskResult readResult, Block block) {
        if (readResult != DiskResult.Timeout) {
            return true;
        }

        final TimeoutRecoverySystem system = CreateTimeoutRecoverySystem();

        // The recovery system could not bring the device back. If nobody else stopped imaging, the
        // cause is recorded: a powered but detached device becomes the termination reason, and
        // otherwise a StopProcess or DiskPoweredOff log line is added.
        if (!system.CheckTimeout(block)) {
            if (!__IsStopped) { // no one else asked to stop irregularly
                IntermediateType type;

                boolean hasPower = HasSourcePower();

                if (hasPower && !__Source.Channel().IsDeviceAttached()) {
                    __TerminatedReason = IntermediateType.DeviceNotAttached;
                } else {
                    type = hasPower ? IntermediateType.StopProcess : IntermediateType.DiskPoweredOff;
                    __State.AddLogLine(new IntermediateResult(type));
                }
            }

            Stop();
            return false;
        }

        return true;
    }

    /**
     * Timeout recovery system allow to wait in case when device is busy
     * (for example after write errors cache flushing occurs in background).
     * Also it can reset device, power cycle or stop imaging process as a last resort
     */
    private TimeoutRecoverySystem CreateTimeoutRecoverySystem() {

        // The global wait-ready timeout is passed for both timeout parameters.
        final TimeoutRecoverySystem result = new TimeoutRecoverySystem(__Source, __State.ConsecutivePowerCycles(),
                __Settings.MaxConsecutivePowerCycles(), __Settings.GlobalWaitReadyTimeout(),
                __Settings.GlobalWaitReadyTimeout(), __State, __Gpio);

        // The stop checker lets long recovery waits and power cycles end as soon as Stop() is
        // called.
        result.SetStopChecker(new StopCheckable() {
            public boolean IsStopped() {
                return __IsStopped;
            }
        });

        return result;
    }

    /**
     * Read drive's status register
     */
    private ATAStatus ReadStatus() {
        return __Source.Channel().ReadStatusImmediate(__Source.Location());
    }

    /**
     * Create new hash engine, restoring saved state from previous session, in case of restart one was saved
     */
    private HashEngine CreateHashEngine() {

        final EnumSet<HashType> hashSet = __Settings.GetHashTypeEnumSet();

        HashEngine engine = new HashEngine(
                hashSet, __Source.SectorSize(), __Settings.HashSegmentSize(),
                __Settings.HashMultipleSegments(), __Settings.HashLinear());

        if (__Settings.IsImagingResumed() && __Settings.HashLinear()) {

            byte[] hashState = __Settings.FirstChecksumState();

            // EnumSet iterates in declaration order. The first enabled hash type receives
            // FirstChecksumState and every later type receives SecondChecksumState.
            for (final HashType type : hashSet) {
                engine.SetState(type, new DigestState(type, hashState, hashState.length));
                hashState = __Settings.SecondChecksumState();
            }
        }

        return engine;
    }

    /**
     * Get current reading pass
     */
    private Pass Pass() {

        // Guards against indexing past the configured passes.
        if (__State.PassNumber() >= __Settings.Passes().length) {
            throw new IllegalStateException("Incorrect pass number: " + __State.PassNumber());
        }

        return __Settings.Passes()[__State.PassNumber()];
    }

    /**
     * If source returns empty data because of error, we fill block with some static static pattern
     */
    private boolean FillBufferIfNecessary(Block block, CopyBuffer buffer, boolean isBlockBeingReRead) {

        // The return value decides in ReadBlock's finally whether the buffer goes to the remote
        // client or is freed at once.
        if (MustBlockBeWritten(buffer.DiskResult(), block.CountAsInt(), isBlockBeingReRead)) {
            // if block was not read, we must not write the source buffer to other disks
            // except of IMG file where we need actual data size
            Helper.FillByteBufferWithPattern(buffer.Buffer(), __Settings.UnreadablePattern(), block.Count(), __Source.SectorSize());

            // The size becomes sector size times sector count. For example, 8 sectors of 512 bytes
            // gives 4096, so a failed read still yields a full-length block.
            buffer.SetSize(__Source.SectorSize()*(int)block.Count());

            return true;
        }

        return false; // Block would not be written to targets, so free should be called immediately
    }

    private Future<Boolean> ImageBlock(final Block block, final CopyBuffer buffer, final DiskResult readResult,
                                       final byte errorRegister, final long readTime, final boolean isBlockReRead,
                                       final boolean isIndentedBlock) {

        // Runs on a pool thread and returns true when imaging must stop. The buffer is always
        // freed here. BlockProcessed is reported only when the block was not stopped on and no
        // exception was thrown.
        Future<Boolean> targetTask = UnitCore.Instance().RunAsync(new Callable<Boolean>() {
            public Boolean call() throws InterruptedException, BrokenBarrierException, ExecutionException {

                try {
                    if (MustBlockBeWritten(readResult, block.CountAsInt(), isBlockReRead)) {

                        DiskResult[] result = WriteBlock(block, buffer, readResult);

                        if (CheckDiskResults(result) != DiskResult.Ok) {

                            // Stops without asking the client when imaging is already stopping or
                            // a target was aborted, meaning a lost connection. Otherwise the
                            // client chooses whether to continue after the write error.
                            if (__IsStopped || CheckForAnyAborted(result)
                                    || !__Remote.WriteErrorAskForContinuation(block, result)) {
                                Stop();
                                return true;
                            }
                        }
                    }
                } finally {
                    CopyBufferManager.Instance().Free(buffer);
                }
                __Remote.BlockProcessed(readResult, errorRegister, block, isIndentedBlock, readTime);
                return false;
            }
        });

        return targetTask;
    }

    private boolean PerformErrorActions(DiskResult readResult, Block block) {

        if (readResult == DiskResult.Ok) {
            return false;
        }

        if (__Settings.ErrorActions() == null) {
            return false;
        }

        int currentErrors = __State.ConsecutiveErrors();

        if (currentErrors == 0) {
            return false;
        }

        boolean wasReverseEnabled = false;

        for (final ConsecutiveErrorAction errorAction : __Settings.ErrorActions()) {

            // An action fires each time the consecutive error count reaches a multiple of its
            // ErrorCount. For example, an ErrorCount of 10 fires at 10, 20 and 30.
            if (currentErrors % errorAction.ErrorCount() != 0) {
                continue;
            }

            switch (errorAction.Action()) {

                case ChangeImagingDirection:
                    __State.ReverseDirection(block);
                    // A pending jump was computed for the old direction, so it is dropped.
                    __Jump.set(null); // forget any jumps
                    __State.AddLogLine(
                            new IntermediateResult(IntermediateType.ActionOnErrorsChangeImagingDirection,
                                    __State.IsReverseDirection() ? 1L : 0L, errorAction.ErrorCount()));
                    __Remote.OnDirectionChanged(__State.IsReverseDirection(), __State.GetLastBlockBeforeDirectionChange());
                    wasReverseEnabled = true;
                    break;

                case ResetDevice: {
                    __Source.Reset();
                    __State.AddLogLine(
                            IntermediateType.ActionOnErrorsResetDevice,
                            errorAction.ErrorCount());
                    __Source.WaitRDY(__Settings.GlobalWaitReadyTimeout());
                    __State.OnReset();
                    break;
                }

                case PowerCycle: {
                    final PortCommutation port = __Source.Channel().Port();

                    // USB and PCI sources skip this action, as the comment below explains.
                    if (port == PortCommutation.USB || port == PortCommutation.PCI) {
                        // There is specific implementation for such commutation mode,
                        // so other modules will process power cycle instead of us.
                        break;
                    }

                    final TimeoutRecoverySystem system = CreateTimeoutRecoverySystem();

                    system.MakePowerCycle(errorAction.ErrorCount(), false);

                    // Power cycles are counted against the limit only when a limit is set.
                    if (__Settings.MaxConsecutivePowerCycles() > 0) {
                        __State.OnPowerCycle();
                    }
                }
                break;

                case TerminateImaging:
                    __State.AddLogLine(
                            IntermediateType.ActionOnErrorsTerminateImaging,
                            errorAction.ErrorCount());
                    __TerminatedReason = IntermediateType.TooManyConsecutiveErrors;
                    Stop();
                    // Terminating skips any remaining actions. It returns false because the caller
                    // only breaks out on a direction change.
                    return false;

                default:
                    throw new UnsupportedOperationException(errorAction.toString());
            }
        }

        // True only when the direction was reversed, which tells the run loop to abandon the
        // current full block.
        return wasReverseEnabled;
    }

    /**
     * Stop hashing as soon as the first bad block occurred
     *
     * @param readResult
     * @param block
     */
    private void StopHashingOnFirstBadIfNeeded(DiskResult readResult, Block block) {

        if (readResult == DiskResult.Ok) {
            return;
        }

        if (block == null) {
            return;
        }

        // we already in this code if errors occurred, no sense to check result.
        // Just terminate computation over this block.
        if (__Settings.IsHashingEnabled()
                && __Settings.StopHashingOnFirstError() && (block.Count() == 1) && (block.LBA() <= __Settings.HashEndLba())) {
            // Example: a failed sector at LBA 5000 sets HashEndLba to 4999, so no later block
            // reaching 5000 or beyond is hashed. Only single-sector blocks trigger this, because
            // larger failed blocks are split first.
            __Settings.SetHashEndLba(block.LBA() - 1);
            __State.AddLogLine(new IntermediateResult(IntermediateType.HashingStoppedOnFirstBad));
        }
    }

    /**
     * Calculate count of the sectors need to be read in current block
     *
     * @param block                   Block being imaged
     * @param processedSectorsInBlock Count of sectors in block already processed
     * @return Count of sectors to re-read, or 0 if one block is enough
     */
    private int CalculateReReadCount(Block block, int processedSectorsInBlock) {

        // Rules: a single-sector block is never split. On the last pass a failed block is re-read
        // one sector at a time. On earlier passes it is re-read in chunks of min(JumpSectors,
        // sectors left) only if re-reading is enabled, and otherwise not at all. Example: a
        // 256-sector block with 240 done and JumpSectors 64 gives 16.
        if (block.Count() == 1) {
            return 0;
        }

        // if we are on last pass, some bad sectors here, read it one by one anyway
        // to achieve maximum salvaging of data returned by source disk

        if (IsLastPass()) {
            return 1;
        }

        final long sectorsLeft = block.Count() - processedSectorsInBlock;

        if (__State.IsRereadOnNonLastPass()) {
            return (int) Math.min(__State.JumpSectors(), sectorsLeft);
        }

        return 0;
    }

    /**
     * @return true if there is no sectors in block left to be imaged
     */
    private boolean IsBlockProcessed(int processedSectorsInBlock, Block block) {
        // Counts can exceed the block length, since the last pass reads one sector at a time and
        // pieces are summed.
        return processedSectorsInBlock >= block.Count();
    }

    /**
     * Try to find next block to image on next pass
     *
     * @param currentBlock Last block that currently being imaged
     * @param targetTask Asynchronous task structure to control load and wait images of all block on all targets
     * @return Next block to image or null if no one
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws CommunicationException
     */
    private Block FindNextBlock(Block currentBlock, Future<Boolean> targetTask
    ) throws InterruptedException, ExecutionException, CommunicationException {
        if (!__Remote.IsConnected()) {
            StopImagingDueToConnectionLoss();
            return null;
        }

        Block nextBlock = __Remote.FindNextBlock(currentBlock, __State.IsReverseDirection());

        if (nextBlock == null) {

            if (!__Remote.IsConnected()) {
                StopImagingDueToConnectionLoss();
                return null;
            }

            // A pass is marked completed only after the last block's local writes and remote
            // processing have finished.
            WaitTargetsAndBlockProcessed(targetTask);

            if (__IsStopped) { // has break from inner loop
                return null;
            }

            __State.OnPassCompleted(__State.PassNumber());

            nextBlock = ProceedToNextPass(); // set nextBlock or nullify !!!

            if (nextBlock == null) {
                Stop();
            }

            // else We will proceed to next pass on next loop iteration
        }

        return nextBlock;
    }

    private void GetReadyToJump(ImagingJump jump) {

        if (jump.IsManualJump()) {
            // A manual jump replaces any pending one. An automatic jump is kept only when no jump
            // is pending, so it never overrides a manual one.
            __Jump.set(jump); // must set regardless of previous jump (is it mandatory?)
        } else {
            __Jump.compareAndSet(null, jump);
        }
    }

    /**
     * Advance read cursor depending on jump
     *
     * @param currentBlock Just finished data writing block
     * @return Returns true if we have unexecuted jump here
     */
    private boolean MoveReadCursor(Block currentBlock) {

        // getAndSet consumes the jump atomically, so a jump queued concurrently by ManualJump is
        // applied exactly once.
        ImagingJump jump = __Jump.getAndSet(null); // tear off jump

        __State.AdvanceCursor(currentBlock, jump);

        return jump != null;
    }

    /**
     * @return true if we have ordered to apply new settings
     */
    private boolean CheckNewSettings() {
        return __ModifiedSettings.get() != null;
    }

    /**
     * Pause handshake, imaging side: the barrier has two parties, this thread and the Pause(true)
     * caller, so both are released together. This thread then blocks on the monitor until
     * Pause(false) or Stop() notifies it.
     */
    private void CheckPause() throws InterruptedException, BrokenBarrierException {

        if (__PauseImaging) {
            __PauseBarrier.await(); // main thread awaits for imaging to pause

            synchronized (__PauseMonitor) {
                while (__PauseImaging && !__IsStopped) {
                    __PauseMonitor.wait();
                }
            }
        }
    }

    /**
     * @return Returns false if copying job has been stopped or value of the same meaning
     * if there are no 1-2 passes on next entry
     */
    private boolean CheckPauseAndSettings() throws InterruptedException, BrokenBarrierException {

        CheckPause();

        if (__IsStopped) {
            return false;
        }

        // New settings are taken atomically. If the new settings flip the direction, the remote
        // side is notified.
        final Settings newSettings = __ModifiedSettings.getAndSet(null);

        if (newSettings != null) {
            __Settings = newSettings;
            final boolean wasReverse = __State.IsReverseDirection();

            __State.ApplyNewSettings(__Settings);

            if (wasReverse != __State.IsReverseDirection()) {
                __Remote.OnDirectionChanged(__State.IsReverseDirection(), __State.GetLastBlockBeforeDirectionChange());
            }
        }

        return !__IsStopped;
    }

    /**
     * Calculate LBA of next sector to re-read in 1 pass
     */
    private long GetNextReReadLba(final Block fullBlock, long reReadLba, final int reReadLbCount) {

        if (__State.IsReverseDirection()) {
            // Reverse steps move down but never below the start of the full block. With reReadLba
            // 1240 and a count of 16 the next start is 1224. With reReadLba 1005 and a count of 16
            // it is clamped to 1000.
            return Math.max(reReadLba - reReadLbCount, fullBlock.LBA());
        }

        return reReadLba + reReadLbCount;
    }

    int FacedErrors() {
        return __Remote.FacedErrors();
    }

    /**
     * Perform all initialization parts (state, hash engine)
     */
    public void Prepare() {

        // Prepare may be called ahead of run(). Once done, repeated calls do nothing until
        // Finalize clears the flag.
        if (__IsPrepared) {
            return;
        }

        // create new imager state

        __State = __Remote.CreateImagerState(__Source.SectorSize());

        if (__Settings.IsHashingEnabled()) {
            __HashEngine = CreateHashEngine();

            __HashEngine.Start();
        }

        if (__Settings.AnalyseSignatures()) {
            __SignatureFinder = new SignatureFinder(__Source.Channel().Index(), __Settings.SignatureTree(),
                    UnitCore.Instance().ShortTaskPool(), __Source.SectorSize());
        }

        if (__Settings.CalculateEntropy()) {
            // Entropy calculation requires the source to be an ATADevice, because of the cast.
            __EntropyCalculator = new EntropyCalculator(UnitCore.Instance().ShortTaskPool(), __Source.SectorSize(),
                    ((ATADevice) __Source).SectorCount());
        }

        __IsPrepared = true;
    }

    @Override
    public void Stop() {

        // Set first, so every loop and wait that polls __IsStopped, including the timeout recovery
        // stop checker, ends as early as possible.
        __IsStopped = true;

        StopArtifacts();

        for (ReadWritable target : __LocalTargets) {
            if (target instanceof ExFatImageFileTarget) {
                ExFatImageFileTarget exFat = (ExFatImageFileTarget) target;
                exFat.TerminateWrite();
            }
        }

        // Abort is sent only when the source is not ready, meaning a read or write is still in
        // progress on the channel.
        if (!__Source.Channel().ReadStatusImmediate(__Source.Location()).IsReady()) {
            __Source.Channel().AbortCurrentOperation(); // for killing forgotten read or write operations
        }

        // Wakes an imaging thread parked in CheckPause so it can observe __IsStopped and leave the
        // loop.
        synchronized (__PauseMonitor) {
            __PauseMonitor.notify();
        }
    }

    @Override
    public boolean IsStopped() {
        return __IsStopped;
    }

    @Override
    public ReadWritable Device() {
        return __Source;
    }

    @Override
    public void run() {

        final ImagingBufferContainer bufferContainer = new ImagingBufferContainer();

        try {
            if (!__IsPrepared) {
                Prepare();
            }

            if (__Settings.IsImagingResumed()) {
                __State.Resume(__Settings);
            } else {
                __State.Start(__Settings);
            }

            Future<Boolean> targetsTask = null;

            while (!__IsStopped && CheckPauseAndSettings()) {

                Block fullBlock = FindNextBlock(__State.Cursor(), targetsTask);

                if (__IsStopped) {
                    break;
                }

                boolean isBlockReRead = false;
                // The next block is read while the previous ImageBlock task may still be writing.
                // That task is awaited just before the next ImageBlock call, so at most one write
                // task is outstanding.
                bufferContainer.SetAllocatedBuffer(ReadBlock(fullBlock, 0, isBlockReRead));

                if (__IsStopped) {
                    break;
                }

                DiskResult fullBlockResult = bufferContainer.Buffer().DiskResult();

                long reReadLba = CalculateReReadLba(fullBlock, fullBlockResult);

                int processedSectorsInBlock = 0;

                // IMPORTANT:
                // We create new target task in every inner loop!

                // while not all sectors have been imaged
                while (!IsBlockProcessed(processedSectorsInBlock, fullBlock)) {

                    if (targetsTask != null) {
                        WaitTargetsAndStopIfNeeded(targetsTask);
                    }

                    if (__IsStopped) {
                        break;
                    }

                    // There might be repetitive block read on last pass with block of exactly 1 sector
                    // with same semantic, but use of this field is still correct and logically simpler
                    Block blockToImage;

                    if (fullBlockResult == DiskResult.Ok) { // block was read OK
                        blockToImage = fullBlock;
                    } else {
                        int reReadLbCount = CalculateReReadCount(fullBlock, processedSectorsInBlock);

                        if (reReadLbCount > 0) {
                            bufferContainer.FreeIfNeeded();

                            blockToImage = new Block(reReadLba, reReadLbCount);
                            isBlockReRead = true;

                            bufferContainer.SetAllocatedBuffer(ReadBlock(blockToImage, processedSectorsInBlock, isBlockReRead));

                            if (__IsStopped) {
                                break;
                            }

                            if (!NoMoreNeedToReRead(bufferContainer.Buffer(), reReadLbCount)) {
                                continue;
                            }

                            // advance re-read position
                            reReadLba = GetNextReReadLba(fullBlock, reReadLba, reReadLbCount);

                            if (bufferContainer.Buffer().IsErrorDiskResult()) {
                                __State.IncrementConsecutiveErrors();
                            }
                        } else {
                            // block just ignored, no error scanning though
                            __State.IncrementConsecutiveErrors();
                            blockToImage = fullBlock;

                            if (!IsLastPass()) {
                                final int directionSign = (__State.IsReverseDirection() ? -1 : 1);

                                // A failed block that will not be re-read schedules an automatic
                                // jump of JumpSectors in the imaging direction. For example, LBA
                                // 10000 with 1024 sectors in reverse jumps to 8976.
                                long jumpLba = fullBlock.LBA() + (__State.JumpSectors() * directionSign);

                                GetReadyToJump(new ImagingJump(jumpLba, __State.PassNumber()));
                            }
                        }
                    }

                    final DiskResult lastReadResult = bufferContainer.Buffer().DiskResult();

                    final byte errorRegister = __LastErrorStatus.ErrorByte();

                    final long lastReadTime = bufferContainer.Buffer().OperationTimeInMicroseconds();

                    if (lastReadResult != DiskResult.Ok) {
                        StopHashingOnFirstBadIfNeeded(lastReadResult, blockToImage);
                    }

                    if (__IsStopped) {
                        break;
                    }

                    // Ownership of the buffer passes to ImageBlock, which always frees it.
                    targetsTask = ImageBlock(blockToImage, bufferContainer.Remove(), lastReadResult, errorRegister,
                            lastReadTime, isBlockReRead, __State.IsIndentedCursor());

                    processedSectorsInBlock += blockToImage.CountAsInt();

                    long moveCursorLba = fullBlock.LBA();

                    if (lastReadResult != DiskResult.Ok) {
                        if (PerformErrorActions(lastReadResult, blockToImage)) {
                            break; // imaging direction was changed
                        }
                        // In reverse, the cursor follows the piece just imaged rather than the
                        // start of the full block.
                        moveCursorLba = __State.IsReverseDirection() ? blockToImage.LBA() : fullBlock.LBA();
                    }

                    // MUST be called after WaitTargetsAndBlockProcessed if next block found inside same pass
                    final boolean wasJump = MoveReadCursor(new Block(moveCursorLba, processedSectorsInBlock));

                    if (wasJump) {
                        // Before jumping, the last block must be fully processed, including on the
                        // remote side.
                        WaitTargetsAndBlockProcessed(targetsTask);
                        break;
                    }

                    CheckPause();

                    // Leaving the inner loop lets CheckPauseAndSettings apply the new settings
                    // before the next block.
                    if (CheckNewSettings()) {
                        break;
                    }

                }

                bufferContainer.FreeIfNeeded();
            }

            if (!__Remote.IsConnected()) {
                __TerminatedDueToConnectionLoss = true;
            }

            // we can have this code here because ImagerLoop never throws exception itself
            if (!__TerminatedDueToConnectionLoss) {
                // targetsTask is null when no block was imaged, which this call tolerates. After a
                // connection loss the exFAT images are not finalized with hashes.
                WaitTargetsAndStopIfNeeded(targetsTask);

                CloseExFatImageFileTargetsAndWriteHash();
            }

        } catch (Throwable e) {

            AtolaLogger.WriteCritical(e);

            __State.ImagingWasExceptional(e);

        } finally {

            // Runs on every exit path, so buffers are released and the remote side always gets
            // ImagingFinished.
            bufferContainer.FreeIfNeeded();

            Finalize();
        }
    }

    public ImagerState State() {
        return __State;
    }

    public IntermediateResult[] FlushLog() {
        return __State.FlushLog();
    }

    /**
     * Returns all matches found in sectors since the last method call
     */
    public ByteBuffer FlushArtifacts() {
        if (__ArtifactMatcher != null) {
            return __ArtifactMatcher.Flush();
        }

        // Returned when no artifact matcher exists.
        return ByteBuffer.allocateDirect(5).putInt(0).put((byte) 0).clear();
    }

    public void StopArtifacts() {
        __StopArtifactMatcher = true;

        if (__ArtifactMatcher != null) {
            __ArtifactMatcher.Finish();
        }
    }

    /**
     * Forever stop signatures collection (without renewal)
     */
    public void StopSignatures() {
        __StopSignatureFinder = true;
    }


    public void ManualJump(long lba, int originPassNumber) {
        GetReadyToJump(new ImagingJump(lba, originPassNumber, true));
    }

    /**
     * Pause(true) blocks the caller until the imaging thread reaches CheckPause. Pause(false)
     * resets the barrier for the next pause and wakes the waiting imaging thread.
     */
    public void Pause(boolean pause) throws BrokenBarrierException, InterruptedException {

        if (pause) {
            __PauseImaging = true;

            try {
                __PauseBarrier.await();
            } catch (BrokenBarrierException e) {
                // Finalize clears __PauseImaging before it resets the barrier. A caller broken out
                // by that reset therefore sees false here and returns quietly, because imaging
                // ended instead of pausing.
                if (__PauseImaging) {
                    // exception is only valid if we still pause the operation
                    throw e;
                }

                // Otherwise it is caused by completion process
                // and imaging stops instead of paused
            }
        } else {
            __PauseImaging = false;

            synchronized (__PauseMonitor) {
                // Resetting inside the monitor keeps the barrier ready for a later Pause(true)
                // before the imaging thread can resume and reach CheckPause again.
                __PauseBarrier.reset(); // allow another thread to pass through barrier
                __PauseMonitor.notify();
            }
        }
    }

    @Override
    public BlockWithData GetHexViewerSector() {
        return __HexViewerSector;
    }

    public void ApplySettingsOnServer(Settings newSettings) {
        __ModifiedSettings.set(newSettings);
    }

    /**
     * @return Signature finder result or null if __SignatureFinder not initialized
     */
    public Map<Long, Integer> FlushSignatures() {
        // Returns null when signatures were never enabled or have been stopped.
        if (__SignatureFinder != null && !__StopSignatureFinder) {
            return __SignatureFinder.FlushResults();
        }

        return null;
    }

    public Pair<DigestState[], Long> GetHashEngineState() {
        // __HashEngine exists only after Prepare with hashing enabled.
        final DigestState[] states = __HashEngine.GetStates();

        return new Pair<>(states, __HashEngine.GetLastCalculatedSector());
    }

    public ChecksumSegment[] FlushHashSegments() {
        if (__HashEngine == null) {
            return null;
        }
        return __HashEngine.FlushSegments(__IsStopped);
    }

    public RemoteSpeedStats[] GetSpeedStats() {
        return __Stats.GetRemoteSpeedStats();
    }

    /**
     * @return Entropy results or an empty array if __EntropyCalculator not initialized or stopped
     */
    public EntropyResult[] FlushEntropy() {
        // An empty array, not null, is returned when entropy is disabled or stopped.
        if (__EntropyCalculator != null && !__StopEntropyCalculation) {
            return __EntropyCalculator.Flush();
        }

        return new EntropyResult[] {};
    }

    /**
     * Forever stop entropy collection (without renewal)
     */
    public void StopEntropy() {
        __StopEntropyCalculation = true;
    }

}
