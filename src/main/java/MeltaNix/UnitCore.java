/*
 * Runs as a process-wide singleton that owns the per-device background jobs of the unit: media
 * scans, fills, compares, hashing, searches, file processing, writes, artifact searches, imaging
 * and scripts. Each calling thread first picks its device with SetCurrentReadWritable or
 * SetCurrentClientDevice; Device() then reads it back from a thread-keyed map, so the same method
 * acts on different disks depending on which thread calls it. Start methods usually stop the
 * device's previous worker, build a new one, run it and record it in a device-to-worker map; Flush
 * and Get methods look the worker up again by expected type and drain its results, returning a
 * fixed empty shape when no matching worker exists. Initialize must run once before anything that
 * uses the mediator, router or client device controller.
 */
package MeltaNix;

import DalmeTix.AHCI.SourceSataController;
import DalmeTix.ATAController;
import DalmeTix.ATADisk;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWritable;
import DalmeTix.Threading.IDiskWorker;
import DalmeTix.WritableDisk;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Helper;
import Common.HelperCharset;
import Common.Pair;
import Common.ProcessedFile;
import Common.Regex.HyperscanException;
import Common.ShellHelper;
import Common.ShellResult;
import Common.TransferSource;

import Communication.CommunicationClassMapping;
import Communication.CommunicationException;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpPacketManager;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Imaging.Artifacts.ArtifactsFacade;
import MeltaNix.Imaging.Entropy.EntropyResult;
import MeltaNix.Imaging.Imager;
import MeltaNix.Imaging.ImagingHelper;
import MeltaNix.Imaging.RemoteImager;
import MeltaNix.Imaging.RemoteSpeedStats;
import MeltaNix.Imaging.Settings;
import MeltaNix.Scripts.ScriptWorker;
import MeltaNix.Workers.ArtifactsFinder;
import MeltaNix.Workers.CalculateHashByRangesWorker;
import MeltaNix.Workers.CalculateHashWorker;
import MeltaNix.Workers.CompareWorker;
import MeltaNix.Workers.FillEraser;
import MeltaNix.Workers.FindWorker;
import MeltaNix.Workers.IHexViewable;
import MeltaNix.Workers.MediaScanner;
import MeltaNix.Workers.ProcessWithFilesWorker;
import MeltaNix.Workers.VerifySegmentedHashWorker;
import MeltaNix.Workers.WriteWorker;

import Hashing.CalculateHashContext;
import Hashing.ChecksumCollection;
import Hashing.ChecksumSegment;
import Hashing.DigestState;

import ScriptEngine.ScriptLog;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import iscsi.ISCSIConnetionException;
import iscsi.IScsiChannel;
import iscsi.IScsiConnection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

/**
 * Also acts as the connection cleaner, stopping every recorded worker and freeing all copy buffers
 * when CleanUpOnConnection is invoked.
 */
public final class UnitCore implements IConnectionCleaner {

    /**
     * Number of copy buffers handed to CopyBufferManager.Configure during Initialize.
     */
    private static final int COPY_BUFFER_COUNT = 16;

    /**
     * Thread count of the fixed long-task pool, which runs media scans, imaging and workers passed
     * to StartWorker.
     */
    private static final int MAX_WORKER_COUNT = 16;

    /**
     * Created lazily by Instance() and kept for the life of the process.
     */
    private static UnitCore __Instance = null;

    private static final Object __InstanceLock = new Object();

    /**
     * Router, mediator and client device controller stay null until Initialize assigns them, so
     * methods that use them need Initialize to have run first.
     */
    private CommandPacketRouter __Router;
    private DrivesMediator __DrivesMediator;
    private ClientDeviceMappingController __ClientDeviceController;

    /**
     * Maps each calling thread to the device it selected; ConcurrentHashMap lets request threads
     * set and read their own entry without taking the UnitCore monitor.
     */
    private final ConcurrentHashMap<Thread, ReadWritable> __ThreadToCurrentReadWritableMap = new ConcurrentHashMap<>();

    /**
     * Set to true only as the last step of Initialize, after every earlier step has returned.
     */
    private boolean __IsInitialized = false;

    /**
     * At most one worker per device; a stopped device keeps its key with a null value. Plain
     * HashMap, so every access goes through a method synchronized on this, or through the
     * synchronized block in CleanUpOnConnection.
     */
    private final HashMap<ReadWritable, IDiskWorker> __DiskToWorkerMap = new HashMap<>();

    /**
     * Workers started with start() run on their own threads; only jobs passed to execute or
     * RunAsync use these two pools.
     */
    private final ExecutorService __LongTaskPool;
    private final ExecutorService __ShortTaskPool;

    /**
     * The short pool is a ForkJoinPool with parallelism 9; the boot device lookup runs once, when
     * Instance() first builds the singleton.
     */
    private UnitCore() {
        __ShortTaskPool = new ForkJoinPool(9);
        __LongTaskPool = Executors.newFixedThreadPool(MAX_WORKER_COUNT);
        Helper.FindBootDevice();
    }

    /**
     * Each call pairs a class name used on this side with the name the remote side uses for the
     * same type, so serialized objects can be translated between them.
     */
    private void MapCommunicationClasses() {
        try {
            CommunicationClassMapping.Map("Common.ATAStatus", "DalmeTix.ATAStatus");
            CommunicationClassMapping.Map("DalmeTix.ATARegisters", "DalmeTix.ATARegisters");
            CommunicationClassMapping.Map("DalmeTix.Enums.ATADeviceLocation", "DalmeTix.ATADeviceLocation");
            CommunicationClassMapping.Map("DalmeTix.Enums.IDERegister", "DalmeTix.IDERegister");
            CommunicationClassMapping.Map("DalmeTix.Enums.DataDirection", "DalmeTix.DataDirection");
            CommunicationClassMapping.Map("Common.Enums.ATAResult", "DalmeTix.ATAResult");
            CommunicationClassMapping.Map("Common.Enums.FillType", "DalmeTix.FillType");
            CommunicationClassMapping.Map("Hashing.HashType", "Common.Hashing.HashType");
            CommunicationClassMapping.Map("DalmeTix.Enums.MediaScanType", "DalmeTix.MediaScanType");
            CommunicationClassMapping.Map("DalmeTix.Enums.IOMode", "DalmeTix.IOMode");
            CommunicationClassMapping.Map("DalmeTix.Enums.ATADiskMode", "DalmeTix.ATADiskMode");
            CommunicationClassMapping.Map("DalmeTix.Enums.CompareMethod", "MainApplication.GUI.Utils.Compare.CompareMethod");
            CommunicationClassMapping.Map("Common.Enums.ProcessWithFilesType", "MainApplication.GUI.Files_Recovery.ProcessWithFilesType");
            CommunicationClassMapping.Map("Common.Enums.ProcessedFileResultType", "MainApplication.GUI.Files_Recovery.FilesProcessResultType");
            CommunicationClassMapping.Map("DalmeTix.Enums.ChannelMode", "DalmeTix.ChannelMode");
            CommunicationClassMapping.Map("Common.Enums.AtolaLogType", "Common.AtolaLogType");
            CommunicationClassMapping.Map("MeltaNix.Imaging.Settings", "MainApplication.GUI.Imaging.ServerImager.ServerImagingSettings");
            CommunicationClassMapping.Map("MeltaNix.Imaging.ConsecutiveErrorAction", "MainApplication.GUI.Imaging.ServerImager.ServerConsecutiveErrorAction");
            CommunicationClassMapping.Map("MeltaNix.Imaging.Action", "MainApplication.GUI.Imaging.Settings.ActionOnConsecutiveErrors");
            CommunicationClassMapping.Map("MeltaNix.Imaging.Pass", "MainApplication.GUI.Imaging.ServerImager.ServerPass");
            CommunicationClassMapping.Map("Common.Block", "Common.BlockOfSectors");
            CommunicationClassMapping.Map("DalmeTix.Enums.DriveFamily", "DalmeTix.Magic.DriveFamily");
            CommunicationClassMapping.Map("DalmeTix.Enums.IntermediateType", "Common.IntermediateType");
        } catch (CommunicationException e) {
            AtolaLogger.Write(e);
        }
    }

    /**
     * Returns null when the calling thread never selected a device.
     */
    private ReadWritable Device() {
        return __ThreadToCurrentReadWritableMap.get(Thread.currentThread());
    }

    /**
     * Accepts only an ATADisk; a null device or any other ReadWritable type throws, which makes
     * every Start method that calls it fail on a thread with no ATA disk selected.
     */
    private ATADisk Disk() {
        ReadWritable disk = Device();
        if (disk instanceof ATADisk) {
            return (ATADisk)disk;
        }
        throw new IllegalArgumentException("Current device is not found");
    }

    /**
     * Writes null for the key instead of removing it, so the map is never emptied once a worker
     * has been added, and readers must treat a null value as no worker.
     */
    private synchronized void RemoveWorker() {
        __DiskToWorkerMap.put(Device(), null);
    }

    private synchronized void RemoveWorker(ReadWritable device) {
        __DiskToWorkerMap.put(device, null);
    }

    /**
     * Replaces whatever worker was recorded for the same device without stopping it; callers that
     * need the old one stopped call StopWorker first.
     */
    private synchronized <T extends IDiskWorker> void AddWorker(T worker) {
        __DiskToWorkerMap.put(worker.Device(), worker);
    }

    /**
     * The empty array that Java makes for the caller's type tells which worker it asks for; a
     * worker of another type gives null.
     */
    @SafeVarargs
    private final <T extends IDiskWorker> T GetWorker(T... askedType) {
        T worker = GetWorker(Device());
        return askedType.getClass().getComponentType().isInstance(worker) ? worker : null;
    }

    /**
     * A null device falls back to the calling thread's device. The cast is unchecked, so the type
     * filtering is done by the varargs overload, which checks the result with isInstance.
     */
    private synchronized <T extends IDiskWorker> T GetWorker(ReadWritable device) {
        if (__DiskToWorkerMap.isEmpty()) {
            return null;
        }
        try {
            return (T)__DiskToWorkerMap.get(device == null ? Device() : device);
        } catch (ClassCastException ignore) {

        }
        return null;
    }

    /**
     * rpm -q exits with 0 only when the package is installed; the argument drops the last
     * extension, so "pkg-1.2.x86_64.rpm" is queried as "pkg-1.2.x86_64".
     */
    private boolean IsPackageInstalled(String rpm) {
        return ShellHelper.RunShellCommandFullWithLog(String.format("/bin/rpm -q \"%s\"", Files.getNameWithoutExtension(rpm))).ExitCode() == 0;
    }

    /**
     * Tries a normal upgrade-install first and, only if it fails with "dependencies" in the
     * output, retries with --nodeps --force. Success is confirmed by a fresh rpm -q rather than by
     * the install's exit code.
     */
    private boolean InstallPackage(String rpm) {
        ShellResult result = ShellHelper.RunShellCommandFullWithLog(String.format("/bin/rpm -Uv \"%s\"", rpm));
        if (result.ExitCode() != 0 && result.Output().contains("dependencies")) {
            result = ShellHelper.RunShellCommandFullWithLog(String.format("/bin/rpm -Uv --nodeps --force \"%s\"", rpm));
        }
        // A package that is already present counts as a success here, which matters because
        // InstallRpms reinstalls every package in the list once any one of them is missing.
        if (result.ExitCode() == 0 || result.Output().contains("is already installed")) {
            return ShellHelper.RunShellCommandFullWithLog(String.format("/bin/rpm -q \"%s\"", Files.getNameWithoutExtension(rpm))).ExitCode() == 0;
        }
        return false;
    }

    /**
     * The root filesystem is remounted read-only again in finally, even if a step throws, but only
     * when an earlier step reported that it remounted it read-write.
     */
    private void InstallRpmsAndFixPermissions() {
        boolean needsRemount = false;
        try {
            needsRemount = InstallRpms();
            // The permission fix is called before the || so it always runs, even when the package
            // step already set needsRemount.
            needsRemount = FixVeracaryptPermissions() || needsRemount;
            InstallIpmiTool();
        } finally {
            if (needsRemount) {
                Helper.RemountRootRO();
            }
        }
    }

    /**
     * Only loads the two kernel modules; failures are logged and swallowed, so they never stop
     * Initialize.
     */
    private void InstallIpmiTool() {
        try {
            ShellHelper.RunShellCommand("modprobe ipmi_devintf");
            ShellHelper.RunShellCommand("modprobe ipmi_si");
        } catch (Exception ex) {
            AtolaLogger.WriteError("Error installing ipmitool");
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * The first missing package triggers one read-write remount and an install pass over the whole
     * list. The result is true exactly when that remount happened, which tells the caller to
     * restore read-only.
     */
    private boolean InstallRpms() {
        String[] rpms = new String[]{
                "aksusbd-9.12-1.x86_64.rpm",
                "iscsi-initiator-utils-iscsiuio-6.2.0.874-19.el7.x86_64.rpm",
                "iscsi-initiator-utils-6.2.0.874-19.el7.x86_64.rpm",
                "ipmitool-1.8.18-11.el7_9.x86_64.rpm"
        };
        boolean installRpms = false;
        for (String rpm : rpms) {
            if (!IsPackageInstalled(rpm)) {
                installRpms = true;
                break;
            }
        }
        boolean needsRemount = false;
        if (installRpms) {
            AtolaLogger.Write("Remounting r/w...");
            Helper.RemountRootRW();
            needsRemount = true;
            for (String rpm : rpms) {
                if (InstallPackage(rpm)) {
                    AtolaLogger.Write(String.format("Package %s OK", rpm));
                } else {
                    AtolaLogger.WriteCritical("Error installing package " + rpm);
                }
            }
        }
        return needsRemount;
    }

    /**
     * The check passes when all three execute bits are present, whatever other bits are set;
     * otherwise the root is remounted read-write and the permission set is replaced by exactly
     * those three bits. Returns true only in that case.
     */
    private boolean FixVeracaryptPermissions() {
        try {
            Path veracrypt = Paths.get("/opt/veracrypt");
            Set<PosixFilePermission> currPermissions = java.nio.file.Files.getPosixFilePermissions(veracrypt);
            Set<PosixFilePermission> requiredPermissions = Sets.newHashSet(PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OWNER_EXECUTE);
            if (!currPermissions.containsAll(requiredPermissions)) {
                Helper.RemountRootRW();
                java.nio.file.Files.setPosixFilePermissions(veracrypt, requiredPermissions);
                return true;
            }
        } catch (IOException ex) {
            AtolaLogger.WriteCritical("Error fixing VeraCrypt executable permissions");
        }
        return false;
    }

    /**
     * Runs the scanner on the long-task pool instead of its own thread; results are collected
     * later with MediaScanFlushResults.
     */
    void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType, int timeout) {
        StopWorker();
        MediaScanner mediaScanner = new MediaScanner(Disk(), startLBA, endLBA, mediaScanType, timeout);
        __LongTaskPool.execute(mediaScanner);
        AddWorker(mediaScanner);
    }

    /**
     * Stops the scanner and clears its map entry; any other worker type gives null, so a
     * non-scanner worker is left running.
     */
    void MediaScanEnd() {
        MediaScanner scanner = GetWorker();
        if (scanner != null) {
            scanner.Stop();
            RemoveWorker();
        }
    }

    /**
     * With no scanner for this device, returns an empty array rather than null.
     */
    ATAResultWithData[] MediaScanFlushResults() {
        MediaScanner scanner = GetWorker();
        if (scanner == null) {
            return new ATAResultWithData[0];
        }
        ATAResultWithData[] result = scanner.TakeOutAllResults();
        return result;
    }

    /**
     * If the copy buffer cannot be allocated, the error is only logged, no worker is recorded, and
     * the previous worker has already been stopped.
     */
    void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern) {
        StopWorker();
        try {
            FillEraser eraser = new FillEraser(new WritableDisk(Disk()), startLBA, endLBA, type, pattern);
            eraser.start();
            AddWorker(eraser);
        } catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * StopWorker runs before the check, so a null or empty target list still stops the current
     * worker before the exception is thrown.
     */
    void StartDisksComparing(List<ATADisk> targets, long startSector, long endSector, short maxPowerCycles) {
        StopWorker();
        if (targets == null || targets.isEmpty()) {
            throw new IllegalArgumentException("targets");
        }
        CompareWorker worker = new CompareWorker(Disk(), targets, startSector, endSector, null, false, maxPowerCycles);
        worker.start();
        AddWorker(worker);
    }

    /**
     * Compares against a pattern instead of target disks; the pattern is read as LBA numbers only
     * for CompareMethod.LBANumber, and as the given pattern for every other method.
     */
    void StartComparingWithPattern(long startSector, long endSector, CompareMethod compareMethod, String pattern, short maxPowerCycles) {
        StopWorker();
        boolean isLBAPattern = compareMethod == CompareMethod.LBANumber;
        CompareWorker worker = new CompareWorker(Disk(), null, startSector, endSector, pattern, isLBAPattern, maxPowerCycles);
        worker.start();
        AddWorker(worker);
    }

    Pair<Long[], Object[]> FlushComparingResults() {
        CompareWorker worker = GetWorker();
        if (worker != null) {
            return worker.TakeOutAllResults();
        }
        // Empty shape for no comparer: no LBAs, plus an Object[] holding an empty array and false.
        return new Pair<>(new Long[0], new Object[]{new Object[0], false});
    }

    /**
     * Chooses the by-ranges worker when the context asks for it; that subclass is what
     * SendBlockOfSegments later feeds with segment ranges.
     */
    void StartCalculateHash(CalculateHashContext context) {
        StopWorker();
        CalculateHashWorker worker = context.CalculateByRanges() ?
                                        new CalculateHashByRangesWorker(Disk(), context) : new CalculateHashWorker(Disk(), context);
        worker.start();
        AddWorker(worker);
    }

    void StartHexFinder(long startOffset, boolean isNext, byte[] values) {
        StopWorker();
        FindWorker worker = new FindWorker(Disk(), startOffset, isNext, values);
        worker.start();
        AddWorker(worker);
    }

    Object[] FlushHexFinderState() {
        FindWorker worker = GetWorker();
        if (worker != null) {
            return worker.GetState();
        }
        // Default state when no finder runs: -1L, false, -1L.
        return new Object[] {-1L, false, -1L};
    }

    void StopHexFinder() {
        FindWorker worker = GetWorker();
        if (worker != null) {
            worker.Stop();
        }
    }

    /**
     * Looking up as CalculateHashWorker also matches the by-ranges subclass, so the instanceof
     * check is what drops a plain hash worker; range blocks sent to a plain worker are ignored.
     */
    void SendBlockOfSegments(Queue<Block> segmentRanges, boolean isFinalBlock) {
        CalculateHashWorker worker = GetWorker();
        if (worker == null || !(worker instanceof CalculateHashByRangesWorker)) {
            return;
        }
        CalculateHashByRangesWorker hashWorker = (CalculateHashByRangesWorker)worker;
        hashWorker.AddBlockToSegmentedCalculator(segmentRanges, isFinalBlock);
    }

    /**
     * Takes the current device as any ReadWritable, so it needs no ATADisk, and it does not call
     * StopWorker; AddWorker replaces the recorded worker for that device.
     */
    public void StartArtifactsFinder(long startSector, long endSector, ArrayList<String> regularExpressions, ArrayList<String> somRegularExpressions, ArrayList<String> keywords, HelperCharset[] keywordsCharsets, boolean artifactExif, boolean BIP39, int readyTimeoutAfterPowerCycle) throws HyperscanException, CharacterCodingException {
        ArtifactsFinder worker = new ArtifactsFinder(Device(), startSector, endSector, regularExpressions, somRegularExpressions, keywords,
                keywordsCharsets, artifactExif, BIP39, readyTimeoutAfterPowerCycle);
        worker.start();
        AddWorker(worker);
    }

    public ByteBuffer FlushArtifacts() {
        ArtifactsFinder artifactsFinder = GetWorker();
        if (artifactsFinder != null) {
            return artifactsFinder.FlushArtifacts();
        }
        // Empty answer is a 4-byte direct buffer holding an int 0; clear() sets position 0 and
        // limit 4, so the reader sees one zero int.
        return ByteBuffer.allocateDirect(4).putInt(0).clear();
    }

    public Object[] FlushArtifactsFinderResults() {
        ArtifactsFinder artifactsFinder = GetWorker();
        if (artifactsFinder != null) {
            return artifactsFinder.TakeOutAllResults();
        }
        // No search: no results and 0 sectors, the shape TakeOutAllResults gives (AFFR reads its last element).
        return new Object[] { 0L };
    }

    void StartProcessWithFiles(int index, ProcessWithFilesType type, int[] settings) {
        StopWorker();
        ProcessWithFilesWorker worker = new ProcessWithFilesWorker(Disk(), index, type, settings);
        worker.start();
        AddWorker(worker);
    }

    void SuspendProcessWithFiles() {
        ProcessWithFilesWorker worker = GetWorker();
        if (worker != null) {
            worker.Suspend();
        }
    }

    void ResumeProcessWithFiles() {
        ProcessWithFilesWorker worker = GetWorker();
        if (worker != null) {
            worker.Resume();
        }
    }

    void SendFileRangesToProcess(ArrayList<Long[]> ranges) {
        ProcessWithFilesWorker worker = GetWorker();
        if (worker != null) {
            worker.AddFilesToProcessList(ranges);
        }
    }

    /**
     * Returns an empty list rather than null when no file-processing worker is recorded.
     */
    ArrayList<ProcessedFile> FlushFilesProcess() {
        ArrayList<ProcessedFile> result = new ArrayList<>();
        ProcessWithFilesWorker worker = GetWorker();
        if (worker != null) {
            result = worker.TakeOutResults();
        }
        return result;
    }

    /**
     * Only signals the worker to stop and leaves its map entry; StopWorker also clears the entry.
     */
    void StopWorkerInternal() {
        IDiskWorker worker = GetWorker();
        if (worker != null) {
            worker.Stop();
        }
    }

    void StopWorkerInternal(ReadWritable device) {
        IDiskWorker worker = GetWorker(device);
        if (worker != null) {
            worker.Stop();
        }
    }

    /**
     * Blocks the caller until the hash worker's thread ends, then reads the checksums; returns
     * null when there is no hash worker or the wait is interrupted.
     */
    ChecksumCollection GetCalculateHashChecksum() {
        ChecksumCollection result = null;
        CalculateHashWorker worker = GetWorker();
        if (worker != null) {
            try {
                worker.join();
                result = worker.ChecksumCollection();
            } catch (InterruptedException ex) {
                AtolaLogger.Write(ex);
            }
        }
        return result;
    }

    /**
     * Empty array when no hash worker runs, otherwise whatever the worker reports and resets as
     * its calculated sector count.
     */
    Object[] FlushCalculateHashResults() {
        Object[] result = new Object[0];
        CalculateHashWorker worker = GetWorker();
        if (worker != null) {
            result = worker.TakeOutCalculatedSectorsNumber();
        }
        return result;
    }

    /**
     * Blocks reach the writer later through PutBlockInWritingQueue, and outcomes come back through
     * FlushWritingResults.
     */
    void StartWriteWorker() {
        StopWorker();
        WriteWorker writer = new WriteWorker(Disk());
        writer.start();
        AddWorker(writer);
    }

    /**
     * Blocks sent while no writer is recorded for this thread's device are dropped without error.
     */
    void PutBlockInWritingQueue(long LBA, long LBCount, byte[] data) {
        WriteWorker writer = GetWorker();
        if (writer != null) {
            writer.PutBlockToWriteCache(new BlockWithData(LBA, LBCount, data));
        }
    }

    DiskResultWithData[] FlushWritingResults() {
        DiskResultWithData[] result = new DiskResultWithData[0];
        WriteWorker writer = GetWorker();
        if (writer != null) {
            result = writer.TakeOutAllResults();
        }
        return result;
    }

    DiskResultWithData[] FlushFillEraserResults() {
        DiskResultWithData[] result = new DiskResultWithData[0];
        FillEraser eraser = GetWorker();
        if (eraser != null) {
            result = eraser.TakeOutAllResults();
            if (result.length == 0) {
            }
        }
        return result;
    }

    /**
     * The Imaging methods below all find the imager recorded by ImagingPrepare for the calling
     * thread's device, and do nothing or return an empty value when there is none.
     */
    public IntermediateResult[] ImagingFlushLogs() {
        Imager imager = GetWorker();
        if (imager != null) {
            return imager.FlushLog();
        }
        return new IntermediateResult[0];
    }

    public EntropyResult[] ImagingFlushEntropy() {
        Imager imager = GetWorker();
        if(imager != null) {
            return imager.FlushEntropy();
        }
        return new EntropyResult[0];
    }

    public ByteBuffer ImagingFlushArtifacts() {
        Imager imager = GetWorker();
        if (imager != null) {
            return imager.FlushArtifacts();
        }
        return ByteBuffer.allocateDirect(4).putInt(0).clear();
    }

    public void ImagingStopArtifacts() {
        Imager imager = GetWorker();
        if (imager != null) {
            imager.StopArtifacts();
        }
    }

    public void ImagingStopSignatures() {
        Imager imager = GetWorker();
        if (imager != null) {
            imager.StopSignatures();
        }
    }

    public static Pair<Integer, String>[] ValidateExpressions(String[] expressions) {
        return ArtifactsFacade.ValidateExpressions(expressions);
    }

    /**
     * Unlike the other imaging flushes, this returns null, not an empty map, when no imager
     * exists.
     */
    public Map<Long, Integer> ImagingFlushSignatures() {
        Imager imager = GetWorker();
        if (imager != null) {
            return imager.FlushSignatures();
        }
        return null;
    }

    public void ManualJump(long lba, byte originPassNumber){
        Imager imager = GetWorker();
        if(imager != null)
            imager.ManualJump(lba, originPassNumber);
    }

    /**
     * Works for any worker type implementing IHexViewable, so it can return the sector last seen
     * by any such worker.
     */
    public BlockWithData GetLastSectorForHexViewer() {
        IHexViewable hexViewer = GetWorker();
        if (hexViewer != null) {
            return hexViewer.GetHexViewerSector();
        }
        return null;
    }

    /**
     * ImagingPrepare must have recorded the imager for this thread's device first; otherwise
     * checkNotNull throws NullPointerException. The imager then runs on the long-task pool.
     */
    public void StartImaging() {
        Imager imager = GetWorker();
        Preconditions.checkNotNull(imager);
        __LongTaskPool.execute(imager);
    }

    /**
     * Does not call StopWorker; the source comes from the settings, not from the calling thread's
     * selection, and the new imager is recorded under the source device, so later calls reach it
     * only from threads that selected that same device.
     */
    public void ImagingPrepare(Settings settings) throws Exception {
        Preconditions.checkNotNull(settings);

        ATAController[] controllers = __DrivesMediator.GetControllers();
        ReadWritable source = ImagingHelper.GetSource(controllers, settings);

        // indexOf gives -1 when the source's controller is not in the list, and the byte cast
        // keeps -1; with controllers [A, B] and the source on B the index is 1.
        byte controllerIndex = (byte)Arrays.asList(controllers).indexOf(source.Channel().Controller());
        // A source on a SourceSataController outside the list is reported as controller 0.
        if (controllerIndex == -1 && source.Channel().Controller() instanceof SourceSataController) {
            controllerIndex = 0;
        }
        byte channelIndex = source.Channel().Index();
        byte deviceIndex = source.Index();
        TransferSource transferSource = new TransferSource(controllerIndex, channelIndex, deviceIndex);
        // Results are sent back through the router's large-data sender chosen for the source
        // channel.
        RemoteImager remoteImager = new RemoteImager(__Router, transferSource, __Router.LargeDataSenderByChannel(source.Channel()));
        Imager imager = new Imager(source, remoteImager, settings, controllers);
        imager.Prepare();
        AddWorker(imager);
    }

    public void ImagingPause(boolean pause) throws Exception {
        Imager imager = GetWorker();
        if(imager != null) {
            imager.Pause(pause);
        }
    }

    public void ImagingApplySettingsOnServer(Settings settings) throws Exception {
        Preconditions.checkNotNull(settings);
        Imager imager = GetWorker();
        if (imager != null) {
            imager.ApplySettingsOnServer(settings);
        }
    }

    /**
     * Only asks the imager to stop; its entry stays in the map, so flush calls can still drain the
     * imager's final results.
     */
    public void ImagingBeginStop() {
        Imager imager = GetWorker();
        if (imager == null) {
            return;
        }
        imager.Stop();
    }

    /**
     * Creation happens under __InstanceLock, so concurrent first callers share one instance and
     * the constructor, with its pools, runs once.
     */
    public static UnitCore Instance() {
        synchronized(__InstanceLock) {
            if (__Instance == null) {
                __Instance = new UnitCore();
            }
        }
        return __Instance;
    }
    public DrivesMediator Mediator() {
        return __DrivesMediator;
    }
    /**
     * A null mediator is rejected before any package work. The router needs the mediator and this
     * object, and the client device controller needs the router, so the order of these steps
     * matters.
     */
    public void Initialize(DrivesMediator mediator, IOtherCommandPacketRouter dseRouter) {
        if (mediator == null) {
            throw new IllegalArgumentException("mediator");
        }
        // Runs before anything else, so the package and permission work is finished before the
        // mediator is attached.
        InstallRpmsAndFixPermissions();
        __DrivesMediator = mediator;
        GPIOMediator.Instance().AttachEventHander(__DrivesMediator);
        __Router = new CommandPacketRouter(__DrivesMediator, this, dseRouter);
        __ClientDeviceController = new ClientDeviceMappingController(__Router);
        MapCommunicationClasses();
        // Copy buffers are configured with the SATA controller's native buffers, so the mediator
        // must already be able to supply them.
        CopyBufferManager.Instance().Configure(COPY_BUFFER_COUNT, 2097152, mediator.SataController().NativeBuffers());
        __IsInitialized = true;
    }

    public boolean IsInitialized() {
        return __IsInitialized;
    }

    public int ControllerCount() {
        return __DrivesMediator.GetControllers().length;
    }

    /**
     * Any Throwable is logged rather than thrown; if stopping the router fails, the mediator's
     * Stop call is skipped.
     */
    public void Stop() {
        try {
            __Router.Stop();
            __DrivesMediator.Stop();
            AtolaLogger.Write("UnitCore stopped");
        } catch (Throwable e) {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Stops then clears the current thread's device entry; every Start method except
     * StartArtifactsFinder calls this before creating its worker.
     */
    public void StopWorker() {
        StopWorkerInternal();
        RemoveWorker();
    }

    public void StopWorker(ReadWritable device) {
        StopWorkerInternal(device);
        RemoveWorker(device);
    }

    /**
     * Copy buffers are freed regardless of owner before workers are told to stop. Map entries are
     * kept, so workers stay reachable for later flushes.
     */
    @Override
    public void CleanUpOnConnection() {
        CopyBufferManager.Instance().FreeAllIgnoringOwners();
        List<IDiskWorker> workers;
        // The values are copied under the lock so each worker's Stop runs outside the monitor,
        // letting other synchronized UnitCore methods proceed during slow stops.
        synchronized (this) {
            workers = new ArrayList<>(__DiskToWorkerMap.values());
        }
        for (IDiskWorker worker : workers) {
            if (worker != null) {
                worker.Stop();
            }
        }
    }

    /**
     * Runs a caller-built worker on the long-task pool and records it under the worker's own
     * device, not the calling thread's selection.
     */
    public void StartWorker(IDiskWorker worker) {
        Preconditions.checkNotNull(worker);
        __LongTaskPool.execute(worker);
        AddWorker(worker);
    }

    /**
     * Both overloads use the short pool, separate from the fixed pool that runs long workers.
     */
    public <T> Future<T> RunAsync(Callable<T> callable) {
        return __ShortTaskPool.submit(callable);
    }

    public Future<?> RunAsync(Runnable runnable) {
        return __ShortTaskPool.submit(runnable);
    }

    public ExecutorService ShortTaskPool() {
        return __ShortTaskPool;
    }

    /**
     * Polls every 100 ms with no timeout, so it returns only once the worker reports itself
     * stopped.
     */
    public void WaitWorker(IDiskWorker worker) {
        while (!worker.IsStopped()) {
            Helper.ThreadSleep(100L);
        }
    }

    public String GetLocalIP() {
        return TcpPacketManager.Instance().GetLocalIP();
    }

    /**
     * Default when no imager exists: no digest states and -1.
     */
    public Pair<DigestState[], Long> GetChecksumCalculationState() {
        Imager imager = GetWorker();
        if (imager != null) {
            return imager.GetHashEngineState();
        }
        return new Pair<>(new DigestState[0], -1L);
    }

    /**
     * Returns the packed form of the flushed segments, or an empty array when there is no imager
     * or the flush gives null.
     */
    public Object[] GetImagingSegmentedCalculationState() {
        Imager imager = GetWorker();
        if (imager != null) {
            ChecksumSegment[] flushResult = imager.FlushHashSegments();
            if (flushResult != null){
                return ChecksumSegment.Pack(flushResult);
            }
        }
        return new Object[0];
    }

    public RemoteSpeedStats[] ImagingGetSpeedStats() {
        Imager imager = GetWorker();
        if (imager != null) {
            return imager.GetSpeedStats();
        }
        return new RemoteSpeedStats[0];
    }

    public ScriptLog GetScriptLog() {
        // Assigning to Object makes the type lookup ask for IDiskWorker, so any worker comes back
        // and the instanceof test below does the filtering.
        Object worker = GetWorker();
        if (worker instanceof ScriptWorker) {
            return ((ScriptWorker) worker).GetLog();
        }
        return new ScriptLog("");
    }

    /**
     * The flag is passed straight to the worker, which gives an empty array when no hash worker is
     * recorded.
     */
    Object[] FlushSegmentedCalculateHashResults(boolean isFinalFlush) {
        Object[] result = new Object[0];
        CalculateHashWorker worker = GetWorker();
        if (worker != null) {
            result = worker.FlushSegmentedHashes(isFinalFlush);
        }
        return result;
    }

    public void StopSegmentedCaclulateHash() {
        CalculateHashWorker worker = GetWorker();
        if (worker != null) {
            worker.StopSegmentHashing();
        }
    }

    /**
     * Segments to check are fed afterwards through AddSegmentToVerify, and the running result is
     * read with GetVerifyingSegmentChecksum.
     */
    public void StartSegmentedHashVerification(CalculateHashContext context) {
        StopWorker();
        VerifySegmentedHashWorker worker = new VerifySegmentedHashWorker(Disk(), context);
        worker.start();
        AddWorker(worker);
    }

    /**
     * Segments added while no verifier is recorded for this thread's device are dropped.
     */
    public void AddSegmentToVerify(long startLba, long endLba) {
        VerifySegmentedHashWorker worker = GetWorker();
        if (worker != null) {
            worker.AddSegmentToVerify(startLba, endLba);
        }
    }

    public String GetVerifyingSegmentChecksum() {
        String result = "";
        VerifySegmentedHashWorker worker = GetWorker();
        if (worker != null) {
            result = worker.GetVerifyingSegmentChecksum();
        }
        return result;
    }

    /**
     * The controller keeps mapped client devices by id, and SetCurrentClientDevice can later
     * select one of them.
     */
    public void CreateClientDeviceMapping(byte deviceId, int sectorSize) {
        __ClientDeviceController.Map(deviceId, sectorSize);
    }

    public void UnmapClientDevice(byte deviceId) {
        __ClientDeviceController.Unmap(deviceId);
    }

    /**
     * An unknown id leaves the calling thread's current device unchanged instead of clearing it.
     */
    public void SetCurrentClientDevice(byte deviceId) {
        ClientDeviceReader device = __ClientDeviceController.GetDevice(deviceId);
        if (device != null) {
            SetCurrentReadWritable(device);
        }
    }

    /**
     * Affects only the calling thread, so every request thread must select its device before
     * calling the per-device methods.
     */
    public void SetCurrentReadWritable(ReadWritable device) {
        __ThreadToCurrentReadWritableMap.put(Thread.currentThread(), device);
    }

    public void SetClientDate(String date) {
        // Single-quoted so the shell takes the client value literally
        ShellHelper.RunShellCommandStdOut("date -s '" + String.valueOf(date).replace("'", "'\\''") + "'");
    }

    public String[] ISCSISearchTargets(IScsiConnection connection) throws ISCSIConnetionException {
        return __DrivesMediator.ISCSISearchTargets(connection);
    }

    public long[] ISCSIConnectToTarget(IScsiConnection connection) throws ISCSIConnetionException {
        return __DrivesMediator.ISCSIConnectToTarget(connection);
    }

    public IScsiChannel ISCSIMapLun(IScsiConnection connection, int lun, boolean isSource) throws ISCSIConnetionException {
        return __DrivesMediator.ISCSIMapLun(connection, lun, isSource);
    }

    public IScsiChannel ISCSIUnmapLun(String ipPort, String iqn, int lun) throws ISCSIConnetionException {
        return __DrivesMediator.ISCSIUnmapLun(ipPort, iqn, lun);
    }

    public void PauseMulticastServer(boolean isPause) {
        __Router.PauseMulticastServer(isPause);
    }
}
