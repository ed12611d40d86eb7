/*
 * Base class for an ATA disk that runs its sector reads and writes on one worker thread while the
 * calling thread waits. During that wait the caller checks for abort and for channel power. It
 * also builds register-level ATA commands for read-long, SCT transfers, max-address changes and
 * security unlock. A caller reaches the worker through RunInCommonThread: the command becomes the
 * thread's action, the thread is notified, and WaitCommonThreadResult polls until the action ends,
 * restarting the thread on abort or power loss. The reading and writing flags raised around those
 * calls are shared with GetPowerOnChannel and WaitWhileReadingOrWriting, while subclasses supply
 * device open and close, raw sector I/O and configuration overlay access.
 */
package DalmeTix;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.Commands.ATADiskCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferAllocatable;
import Common.Buffers.CopyBufferManager;
import Common.CommonThread;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.IMethodInvoker;
import Common.Result;

import Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Read and write commands come from __Factory, which starts as this instance and can be replaced
 * through SetCommandFactory, so the public read and write methods run whatever commands the
 * installed factory builds.
 */
public abstract class ATADisk extends ATADevice implements IReadWriteCommandFactory, ReadWritable, CopyBufferAllocatable {

    /**
     * Timeout passed to the max-address and security unlock commands.
     */
    private static final int DISK_DEFAULT_TIMEOUT = 40000;
    protected static final int DEVICE_REGISTRATION_DELAY = 1500;
    protected static final String UNREGISTER_COMMAND_TEMPLATE = "echo 1 > /sys/class/scsi_device/%d%s/device/delete";
    protected static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
    protected static final String BASH_COMMAND = "/bin/bash";
    protected static final String BASH_COMMAND_OPTION = "-c";
    protected static final String SCSI_DEVICE_DIRECTORY_PREFIX = "/sys/class/scsi_device/";
    protected static final String SCSI_DEVICE_DIRECTORY_SUFFIX = ":0:0:0";
    protected static final String SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX = ":0:1:0";
    protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX = "sd";
    protected static final String SCSI_DEVICE_SUBDIRECTORY = "/device";
    protected static final String SCSI_DEVICE_BLOCK_SUBDIRECTORY = "/device/block";
    protected static final char NO_DEVICE_LETTER = '-';
    protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS = "block:sd";
    public static final boolean ENABLE_BLOCK_LOGGING = false;
	public static final int READ_WRITE_SLEEP_TIME_FOR_GPIO = 1;
    public static final String SCSI_DEVICE_FILE_PREFIX = "/dev/sd";
    public static final int TIMEOUT_BIT = 0x10000;
    protected static final int ERROR_STATUS = 0x51;
    protected static final int READY_STATUS = 0x50;
    /**
     * Equals 0x10051; CheckDoReadResult and CheckDoWriteResult treat a value as failed when every
     * one of these bits is set in it.
     */
    public static final int TIMEOUT_STATUS = ERROR_STATUS | TIMEOUT_BIT;
    /**
     * Replaced each time ReadSectors completes and by SetLastReadResult; null until one of those
     * runs.
     */
    private DiskResultWithData __LastReadResult;
    private DiskResultWithData __LastWriteResult;
    private CommonThread __CommonThread;
    /**
     * Volatile because the caller of ReadSectors sets it while GetPowerOnChannel and
     * WaitWhileReadingOrWriting may read it from other threads.
     */
    private volatile boolean __IsDiskReading;
    private final Object __LockObject;
    private final Object __CommonActionMonitor;
    private final Object __CommonResultMonitor;
    /**
     * Held for the whole of RunInCommonThread, so only one command at a time is handed to the
     * worker and awaited.
     */
    private final Object __RunInCommonThreadLock = new Object();
    protected String __DeviceBlockFolder;
    protected String __UnreadableSectorsPattern;
    /**
     * Stays -1 until a subclass stores a handle; Stop passes it to Close as it is.
     */
    protected int __OpenDeviceID;
    protected IReadWriteCommandFactory __Factory;
    /**
     * Raised around worker-thread writes and also settable directly through SetWritingMode;
     * IsDiskWriting reports it.
     */
    protected volatile boolean __IsWritingUsingOtherThreads;

    /**
     * Initialize runs before the monitors exist, which works because it touches only the folder
     * path, pattern, handle and factory; the worker starts last so it sees the finished monitors.
     * Construction throws UnsupportedOperationException, through GetDirectorySuffix, when the
     * location is neither master nor slave.
     */
    public ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {

        super(channel, location, deviceId, identifyData);
        __LockObject = new Object();
        __IsDiskReading = false;
        __IsWritingUsingOtherThreads = false;
        Initialize();
        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        StartCommonThread();
    }

    /**
     * The boolean only selects this overload. The worker thread is created and named with a
     * "CommonThread - " prefix but not started, and the reading and writing flags keep their
     * default false.
     */
    protected ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData, boolean notUsedParameter) {
        super(channel, location, deviceId, identifyData);
        __LockObject = new Object();
        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.SetThreadName("CommonThread - " + GetInformationId());
        Initialize();
    }

    private void Initialize() {
        // Relies on __OSDeviceId having been set by the superclass constructor.
        SetFedoraDeviceBlockFolder();
        __UnreadableSectorsPattern = "0";
        __OpenDeviceID = -1;
        SetCommandFactory(this);
    }

    /**
     * Each call replaces __CommonThread with a new thread running at two above normal priority;
     * RestartThreads stops the old one first.
     */
    private void StartCommonThread() {
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.SetThreadName(GetInformationId());
        __CommonThread.setPriority(Thread.NORM_PRIORITY + 2);
        __CommonThread.start();
    }

    /**
     * Blocks the caller until the posted action ends. Each pass checks for an abort request, waits
     * up to 1000 on the result monitor, checks again whether the action ended during the wait,
     * then checks channel power. Abort or power loss restarts the worker and returns Aborted, and
     * an interrupt returns the current result at once. The command's own outcome is not part of
     * this value and is read from the command object.
     */
    private DiskResult WaitCommonThreadResult() {
        DiskResult result = DiskResult.Ok;
        while (__CommonThread.IsActionAllowed() && !__CommonThread.Stopped()) {
            if (IsAborted()) {
                CancelAbortCurrentOperation();
                result = DiskResult.Aborted;
                RestartThreads();
                break;
            }
            synchronized (__CommonResultMonitor) {
                try {
                    __CommonResultMonitor.wait(1000);
                } catch (InterruptedException ex) {
                    return result;
                }
            }

            // Without this check a finished action would still lead to a power probe and could be
            // reported as aborted.
            if (!__CommonThread.IsActionAllowed() || __CommonThread.Stopped()) {
                break;
            }

            boolean powerRes = GetPowerOnChannel();
            if (!powerRes) {
                // Power loss raises an abort on the device, while the branch above clears a
                // pending one; both then replace the worker thread before returning.
                AbortCurrentOperation();
                result = DiskResult.Aborted;
                RestartThreads();
                break;
            }

        }
        return result;
    }

    /**
     * The notify wakes the thread if it waits on the monitor so it can see its stop flag; after
     * 200 it is interrupted only if still alive. If the calling thread is interrupted during the
     * pause, that is logged and the target is not interrupted.
     */
    private void StopThreadUsingMonitor(Thread thread, Object monitor) {
        try {
            synchronized (monitor) {
                monitor.notify();
            }
            Thread.sleep(200);
            if (thread.isAlive()) {
                thread.interrupt();
            }
        } catch (InterruptedException e) {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * On an IDE port the alt register is set to 0x02 before the command and reset to 0x00 in
     * finally, so it is restored even if ProcessATACommand throws. One sector is requested with a
     * 520-byte transfer, 8 bytes more than a sector, and a 500 pause follows every attempt,
     * whether it succeeded or failed.
     */
    private ATAResultWithData ReadLongLBA28(long lba, int timeout) {
        if (__Channel.Port() == PortCommutation.IDE) {
            __Channel.WriteB(IDERegister.irAlt, (byte) 0x02);
        }
        ATARegisters regs = new ATARegisters();
        HDDChannel.PutLBA28ToRegisters(regs, lba);
        regs.Set(IDERegister.ir2, (byte) 1);
        regs.Set(IDERegister.ir7, (byte) 0x23);

        ATAResultWithData result;
        try {
            result = __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, 520);
        } finally {
            if (__Channel.Port() == PortCommutation.IDE) {
                __Channel.WriteB(IDERegister.irAlt, (byte) 0x00);
            }
        }
        Helper.ThreadSleep(500);
        return result;
    }

    /**
     * All register values are fixed; no LBA or data is passed, and 512 bytes are read back.
     */
    private ATAResultWithData SCTReadStatus_SMART(int timeout) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte) 0xD5);
        regs.Set(IDERegister.ir2, (byte) 0x01);
        regs.Set(IDERegister.ir3, (byte) 0xE0);
        regs.Set(IDERegister.ir4, (byte) 0x4F);
        regs.Set(IDERegister.ir5, (byte) 0xC2);
        regs.Set(IDERegister.ir7, (byte) 0xB0);
        ATAResultWithData result = __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, 512);
        return result;
    }

    /**
     * Sends one 512-byte command sector out; it differs from the status read in ir1 and in setting
     * the device selection byte in ir6.
     */
    protected ATAResultWithData SCTIssueCommand_SMART(byte[] commandSector, int timeout) {
    	ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte) 0xD6);
        regs.Set(IDERegister.ir2, (byte) 0x01);
        regs.Set(IDERegister.ir3, (byte) 0xE0);
        regs.Set(IDERegister.ir4, (byte) 0x4F);
        regs.Set(IDERegister.ir5, (byte) 0xC2);
        regs.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(__Location));
        regs.Set(IDERegister.ir7, (byte) 0xB0);
        ATAResultWithData result = __Channel.ProcessATACommand(regs, commandSector, DataDirection.ddOut, timeout, 512);
        return result;
    }

    /**
     * The transfer length is computed from a signed byte, so only 1 to 127 sectors give a positive
     * length; for example, 2 gives 1024.
     */
    protected ATAResultWithData SCTReadData_SMART(byte sectors, int timeout) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte) 0xD5);
        regs.Set(IDERegister.ir2, sectors);
        regs.Set(IDERegister.ir3, (byte) 0xE1);
        regs.Set(IDERegister.ir4, (byte) 0x4F);
        regs.Set(IDERegister.ir5, (byte) 0xC2);
        regs.Set(IDERegister.ir7, (byte) 0xB0);
        ATAResultWithData result = __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, (int) sectors * 512);
        return result;
    }

    /**
     * Same register layout as SCTReadData_SMART except ir1, with the data sent out instead of read
     * in.
     */
    private ATAResultWithData SCTWriteData_SMART(byte sectors, byte[] data, int timeout) {
    	ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte) 0xD6);
        regs.Set(IDERegister.ir2, sectors);
        regs.Set(IDERegister.ir3, (byte) 0xE1);
        regs.Set(IDERegister.ir4, (byte) 0x4F);
        regs.Set(IDERegister.ir5, (byte) 0xC2);
        regs.Set(IDERegister.ir7, (byte) 0xB0);
        ATAResultWithData result = __Channel.ProcessATACommand(regs, data, DataDirection.ddOut, 10000000, (int) sectors * 512);
        return result;
    }

    /**
     * Only these two channel types pass; TrySecurityUnlock and TrySetMaxAddress refuse to act on
     * any other channel.
     */
    private boolean CanStateBeRecoveredAfterPowerCycle() {
        return this.Channel() instanceof IDEBridgeChannel || this.Channel() instanceof AHCIChannel;
    }

    /**
     * The SCT read fetches two sectors and keeps only the first 512 bytes; a failed read returns
     * the status, time and sector info with no data.
     */
    private ATAResultWithData ReadLongSCT(long lba, int timeout) {
        ATAResultWithData res = PrepareForSCT(timeout, lba);
        if (!res.IsOK()) {
            return res;
        }

        res = SCTReadData_SMART((byte) 2, timeout);
        if (res.IsOK()) {
            byte[] sector = new byte[512];
            System.arraycopy(res.Data(), 0, sector, 0, sector.length);
            return new ATAResultWithData(ATAResult.ataOk, res.SectorInfo(), sector);
        } else {
            return new ATAResultWithData(res.Result(), res.Time(), res.SectorInfo());
        }
    }

    /**
     * sectorsCount is narrowed to a byte, and data must hold sectorsCount*512 bytes; MakeBadSCT
     * passes 2 with 1024 bytes.
     */
    private ATAResult WriteLongSCT(long lba, byte[] data, int sectorsCount, int timeout) {
        ATAResultWithData res = PrepareForSCT(timeout, lba);
        if (!res.IsOK()) {
            return res.Result();
        }

        res = SCTWriteData_SMART((byte) sectorsCount, data, timeout);
        return res.Result();
    }

    /**
     * Every SCT transfer first needs the status read to succeed. It then needs the command sector
     * to go through: a 512-byte buffer that BinaryDataFormatter fills with 1, 1 and the lba. A
     * failing step returns its own result unchanged, and success returns ataOk with no data.
     */
    private ATAResultWithData PrepareForSCT(int timeout, long lba) {
        ATAResultWithData sctStatus = SCTReadStatus_SMART(timeout);
        if (!sctStatus.IsOK()) {
            return sctStatus;
        }

        byte[] bytes = new byte[512];
        short actionCode = (short) 0x01;
        short functionCode = (short) 0x01;
        new BinaryDataFormatter().SerializeToArray(bytes, (short) 1, (short) 1, lba);
        ATAResultWithData res = SCTIssueCommand_SMART(bytes, timeout);
        if (!res.IsOK()) {
            return res;
        } else {
            __Channel.ReadB(IDERegister.ir2);
            __Channel.ReadB(IDERegister.ir3);
            __Channel.ReadB(IDERegister.ir4);
            __Channel.ReadB(IDERegister.ir5);
            return new ATAResultWithData(ATAResult.ataOk, 0L);
        }
    }

    /**
     * The 48-bit LBA is split into two register sets: bytes 0-2 with the command byte and volatile
     * flag, and bytes 3-5 with no command byte. For lba 0x123456789A, the low ir3/ir4/ir5 are
     * 0x9A/0x78/0x56 and the high ones are 0x34/0x12/0x00. ir6 is the location ordinal shifted
     * left 4 and ORed with 0xE0, so ordinal 1 gives 0xF0.
     */
    private boolean SetMaxAddressExt(long lba, boolean isVolatile) {
        int location = Location().ordinal();
        ATARegisters highRegisters = new ATARegisters()
            .Set(IDERegister.ir3, (byte)((lba >> 24) & 0xFF))
            .Set(IDERegister.ir4, (byte)((lba >> 32) & 0xFF))
            .Set(IDERegister.ir5, (byte)((lba >> 40) & 0xFF))
            .Set(IDERegister.ir6, (byte)(((location << 4) | 0xE0)));
        ATARegisters lowRegisters = new ATARegisters()
            .Set(IDERegister.ir3, (byte)(lba & 0xFF))
            .Set(IDERegister.ir4, (byte)((lba >> 8) & 0xFF))
            .Set(IDERegister.ir5, (byte)((lba >> 16) & 0xFF))
            .Set(IDERegister.ir6, (byte)(((location << 4) | 0xE0)))
            .Set(IDERegister.ir2, isVolatile ? 0 : 1)
            .Set(IDERegister.ir7, (byte)0x37);
        byte[] buffer = new byte[512];
        // AHCI sends both sets in one ProcessATACommand48 call. The IDE bridge sends the high set
        // first, ignoring its result, then the low set, whose result alone decides. Any other
        // channel returns false with no command sent.
        if (Channel() instanceof AHCIChannel) {
            return Channel().ProcessATACommand48(lowRegisters, highRegisters, buffer, DataDirection.ddNone, DISK_DEFAULT_TIMEOUT, 0).IsOK();
        } else if (Channel() instanceof IDEBridgeChannel) {
            Channel().ProcessATACommand(highRegisters, buffer, DataDirection.ddNone, DISK_DEFAULT_TIMEOUT, 0);
            return Channel().ProcessATACommand(lowRegisters, buffer, DataDirection.ddNone, DISK_DEFAULT_TIMEOUT, 0).IsOK();
        } else {
            return false;
        }
    }

    /**
     * The 28-bit form puts LBA bits 24-27 into the low nibble of ir6 next to the location bits.
     * For lba 0x0ABCDEF0 with location ordinal 1: ir3=0xF0, ir4=0xDE, ir5=0xBC, and
     * ir6=0x0A|0x10|0xE0=0xFA. ir2 is 0 when volatile and 1 otherwise.
     */
    private boolean SetMaxAddress(long lba, boolean isVolatile) {
        ATARegisters registers = new ATARegisters()
            .Set(IDERegister.ir3, (byte)(lba & 0xFF))
            .Set(IDERegister.ir4, (byte)((lba >> 8) & 0xFF))
            .Set(IDERegister.ir5, (byte)((lba >> 16) & 0xFF))
            .Set(IDERegister.ir6, (byte)(((lba >> 24) & 0x0F) | (byte)((byte) Location().ordinal() << 4) | 0xE0))
            .Set(IDERegister.ir2, isVolatile ? 0 : 1)
            .Set(IDERegister.ir7, (byte)0xF9);

        return Channel()
            .ProcessATACommand(registers, new byte[512], DataDirection.ddNone, DISK_DEFAULT_TIMEOUT, 0)
            .IsOK();
    }

    protected boolean IsDiskReading() {
        return __IsDiskReading;
    }

    /**
     * For example, __OSDeviceId 3 on master gives /sys/class/scsi_device/3:0:0:0/device/block.
     */
    protected void SetFedoraDeviceBlockFolder() {
        __DeviceBlockFolder = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + GetDirectorySuffix()
            + SCSI_DEVICE_BLOCK_SUBDIRECTORY;
    }

    /**
     * Used when a wait is cut short by abort or power loss; the new thread is named from
     * GetInformationId without the "CommonThread - " prefix.
     */
    protected void RestartThreads() {
        StopAllThreads();
        StartCommonThread();
    }

    protected void StopAllThreads() {
        if (__CommonThread != null) {
            __CommonThread.Stop();
            StopThreadUsingMonitor(__CommonThread, __CommonActionMonitor);
        }
    }

    /**
     * Only master and slave map to a suffix; any other location throws, and because Initialize
     * calls this, construction then fails too.
     */
    protected String GetDirectorySuffix() {
        String directorySuffix;
        if (__Location.equals(ATADeviceLocation.dlMaster)) {
            directorySuffix = SCSI_DEVICE_DIRECTORY_SUFFIX;
        } else if (__Location.equals(ATADeviceLocation.dlSlave)) {
            directorySuffix = SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
        } else {
            throw new UnsupportedOperationException(__Location.toString());
        }
        return directorySuffix;
    }

    /**
     * Same path as the folder from SetFedoraDeviceBlockFolder, but ending at /device instead of
     * /device/block.
     */
    protected String GetCentOsDeviceBlockPath() {
        String directorySuffix = GetDirectorySuffix();
        return SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix + SCSI_DEVICE_SUBDIRECTORY;
    }

    protected boolean IsDiskWriting() {
        return __IsWritingUsingOtherThreads;
    }

    /**
     * The command runs on the worker while the caller blocks. Its outcome must be read from the
     * command afterward, because the invoker's return value is not passed back here.
     */
    protected void RunInCommonThread(final ATADiskCommand command) {
        synchronized (__RunInCommonThreadLock) {
            __CommonThread.SetAction(new IMethodInvoker() {

                @Override
                public Object Run(Object... params) {
                    command.run();
                    return command.Result();
                }
            });
            __CommonThread.Notify();
            WaitCommonThreadResult();
        }
    }

    /**
     * A null command result becomes an Aborted buffer with 0. Otherwise __LastReadResult records
     * the disk result together with the requested LBA and count.
     */
    protected CopyBuffer ProcessReadingResult(ReadSectorsCommand command, long LBA, int LBCount) {
        CopyBuffer result = command.Result();
        if (result == null) {
            return new CopyBuffer(DiskResultWithData.Create(DiskResult.Aborted, 0));
        }
        __LastReadResult = new DiskResultWithData(result.Result().DiskResult(), 0, LBA, LBCount);
        return result;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout) {
        WriteSectorsCommand command = new WriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
        return command;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        WriteSectorsCommand command = new WriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
        return command;
    }

    /**
     * Unlike the write commands, the read command gets its parameters through Set after
     * construction.
     */
    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        ReadSectorsCommand command = new ReadSectorsCommand(this);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    public int DeviceHandle() {
        return __OpenDeviceID;
    }

    @Override
    public void Uninstall() {
    }

    public abstract int OpenDevice(boolean isReadOnly, boolean isExclusive);

    public abstract void Close(int deviceHandle);

    public abstract ATAResultWithData SetMaxAddress(long lba);

    /**
     * Uses a fixed timeout of 10000 and always runs on the worker; the writing flag is cleared in
     * finally, so an exception during the wait cannot leave it raised. An exception recorded in
     * the command is rethrown wrapped in ATADeviceException rather than returned.
     */
    public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        WriteSectorsCommand command = __Factory.CreateWriteSectorsCommand(byteData, LBA, LBCount, 10000);
        try {
            __IsWritingUsingOtherThreads = true;
            RunInCommonThread(command);
        } finally {
            __IsWritingUsingOtherThreads = false;
        }
        DiskResultWithData result = command.Result();
        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }
        return result;
    }

    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException {
        return WriteSectors(copyBuffer, lba, sectorCount, timeout, false);
    }

    public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException {
        return WriteSectors(copyBuffer, lba, sectorCount, timeout, true);
    }

    /**
     * With useCommonThread false, the command runs directly on the caller with no abort or power
     * polling.
     */
    public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout, boolean useCommonThread) throws ATADeviceException {
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }
        WriteSectorsCommand command = __Factory.CreateWriteSectorsCommand(copyBuffer, lba, sectorCount, timeout);
        if (useCommonThread) {
            try {
                __IsWritingUsingOtherThreads = true;
                RunInCommonThread(command);
            } finally {
                __IsWritingUsingOtherThreads = false;
            }
        } else {
            command.run();
        }
        DiskResultWithData result = command.Result();
        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }

        return result;
    }

    /**
     * Goes through the six-argument overload, so it runs on the worker with useReadLong false and
     * allocation count 1.
     */
    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException {
        return ReadSectors(1, LBA, LBCount, mode, timeOut, false);
    }

    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException {
        return ReadSectors(allocationCount, LBA, LBCount, mode, timeOut, false);
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException {
        return ReadSectors(useTwoAllocationCount ? 2 : 1, block.LBA(), block.CountAsInt(), mode, timeOut, useReadLong, false);
    }

    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException {
        return ReadSectors(allocationCount, LBA, LBCount, mode, timeOut, useReadLong, true);
    }

    /**
     * Only mode is checked; LBA and count go to the factory unchecked. The exception check also
     * accepts a buffer with no result object.
     */
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong, boolean useCommonThread) throws ATADeviceException {
        if (mode == null) {
            throw new IllegalArgumentException("mode");
        }
        ReadSectorsCommand command = __Factory.CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
        if (useCommonThread) {
            try {
                __IsDiskReading = true;
                RunInCommonThread(command);
            } finally {
                __IsDiskReading = false;
            }
        } else {
            command.run();
        }
        CopyBuffer copyBuffer = ProcessReadingResult(command, LBA, LBCount);
        if (copyBuffer.Result() != null && copyBuffer.Result().Exception() != null) {
            throw new ATADeviceException(copyBuffer.Result().Exception());
        }
        return copyBuffer;
    }

    /**
     * Later read and write calls use this factory; there is no null check, so a null factory fails
     * on the next read or write.
     */
    public void SetCommandFactory(IReadWriteCommandFactory factory) {
        __Factory = factory;
    }

    public IReadWriteCommandFactory GetCommandFactory() {
        return this.__Factory;
    }

    /**
     * Whatever value is set here is reset to false when any worker-thread write finishes.
     */
    public void SetWritingMode(boolean value) {
        __IsWritingUsingOtherThreads = value;
    }

    /**
     * Stops the worker first, then closes the stored handle, which is -1 if no device was opened.
     */
    @Override
    public void Stop() {
        StopAllThreads();
        Close(__OpenDeviceID);
    }

    @Override
    public void AbortCurrentOperation() {
        super.AbortCurrentOperation();
    }

    /**
     * Queries GPIO device power up to twice and reports loss only if both queries fail. While a
     * read or write is flagged, it sleeps READ_WRITE_SLEEP_TIME_FOR_GPIO before returning true.
     * WaitCommonThreadResult calls this after every wait slice.
     */
    public boolean GetPowerOnChannel() {
    	boolean boolResult = GPIOMediator.Instance().DevicePower(__Channel.GPIOIndex());
    	if(!boolResult){
    		boolResult = GPIOMediator.Instance().DevicePower(__Channel.GPIOIndex());
    	}
    	if (!boolResult){
    		return false;
    	}
    	
    	if(IsDiskReading() || IsDiskWriting()){
    		Helper.ThreadSleep(READ_WRITE_SLEEP_TIME_FOR_GPIO);
    	}
    	return true;
    }
    
    /**
     * ATA IDENTIFY strings store two characters per 16-bit word with the bytes swapped, so each
     * pair is swapped back. The serial number occupies bytes 20-39, trim drops the padding, and
     * decoding uses the platform default charset.
     */
    public String SerialNumber() {
        byte[] serialNumberBytes = new byte[20];
        System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0, serialNumberBytes.length);
        Helper.SwapWordBytes(serialNumberBytes);
        String result = new String(serialNumberBytes).trim();
        return result;
    }

    /**
     * Model uses identify bytes 54-93 and is decoded the same way as SerialNumber.
     */
    public String Model() {
        byte[] bytes = new byte[40];
        System.arraycopy(__IdentifyData, 54, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);
        String result = new String(bytes).trim();
        return result;
    }

    /**
     * Firmware revision uses identify bytes 46-53 and is decoded the same way as SerialNumber.
     */
    public String FirmwareRevision() {
        byte[] bytes = new byte[8];
        System.arraycopy(__IdentifyData, 46, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);
        String result = new String(bytes).trim();
        return result;
    }

    /**
    * SMART RETURN STATUS: OK when the disk answers C2h 4Fh in LBA high and mid, an error whose text
    * says "Threshold exceeded" when it answers 2Ch F4h (as ATAPassThroughDisk.SmartStatus words it); for the disks
    * whose channel runs ATA commands (SATA, the IDE bridge)
    */
    public Result SmartStatus() {
        final ATAResultWithData result = __Channel.ProcessATACommand( ATACommands.SmartReturnStatusCommand(),
                null,
                DataDirection.ddNone,
                20000,
                0 );
        if( !result.IsOK() ) {
            return new Result( Helper.ConvertToDiskResultWithData( result ) );
        }
        // ToUByte keeps each byte unsigned; otherwise 0xC2 would sign-extend and the combined
        // value could never equal 0xC24F.
        final int status = Helper.ToUByte( __Channel.ReadB( IDERegister.ir5 ) ) << 8 | Helper.ToUByte( __Channel.ReadB( IDERegister.ir4 ) );
        if( status == 0xC24F ) {
            return new Result( true ).SetTextResult( "SMART status: OK" );
        }
        return new Result( DiskResult.Error ).SetTextResult( status == 0x2CF4 ? "SMART status: Threshold exceeded" : "SMART status: Undefined" );
    }

    /**
     * Returns an empty string when the model is empty; otherwise model, firmware and serial joined
     * by ", ".
     */
    public String ToModelString() {
        String model = Model();
        if (model == null || model.isEmpty()) {
            return "";
        }
        return model + ", " + FirmwareRevision() + ", " + SerialNumber();
    }

    /**
     * Two disks are equal when model, firmware and serial all match, regardless of channel or
     * location.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ATADisk)) {
            return false;
        }
        ATADisk other = (ATADisk) obj;
        boolean result = other.Model().equals(Model()) && other.FirmwareRevision().equals(FirmwareRevision()) && other.SerialNumber().equals(SerialNumber());
        return result;
    }

    /**
     * The default pattern "0" makes this true; only an empty pattern set through
     * ChangeDiskToDiskCopyUnreadablePattern makes it false.
     */
    public boolean MustUnreadableSectorsBeWritten() {
        return (__UnreadableSectorsPattern.length() > 0);
    }

    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern){
        if (pattern == null) {
            throw new IllegalArgumentException("pattern");
        }
        this.__UnreadableSectorsPattern = pattern;
    }
    
    public abstract int DoReadSectors(ByteBuffer buffer, int bufferLength, boolean continueOnFailure, boolean useReadLong, long LBA, int LBCount, int timeout);
    
    /**
     * True means failure: any negative value, exactly ERROR_STATUS, or any value with every
     * TIMEOUT_STATUS bit set. So 0x50 gives false, 0x51 true, 0x10051 and 0x30051 true, and
     * 0x10050 false because bit 0 is clear.
     */
    public static boolean CheckDoReadResult(int readResult) {
    	return readResult < 0  || (readResult&TIMEOUT_STATUS) == TIMEOUT_STATUS || readResult == ERROR_STATUS;
    }
    
    public abstract int DoWriteSectors(ByteBuffer buffer, int length, boolean useIOCTLWriteSectors, long LBA, int LBCount);

    /**
     * Same test as CheckDoReadResult, except that a result of exactly 1 also counts as failure.
     */
    public static boolean CheckDoWriteResult(int writeResult) {
        return writeResult < 0 || writeResult == 0x1 || (writeResult & TIMEOUT_STATUS) == TIMEOUT_STATUS  || writeResult == ERROR_STATUS;
    }
    
    /**
     * Unlike ProcessReadingResult, this stores the result with no LBA or count.
     */
    public void SetLastReadResult(DiskResult result){
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        __LastReadResult = DiskResultWithData.Create(result, 0);
    }

    public void SetLastWriteResult(DiskResult result){
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        __LastWriteResult = DiskResultWithData.Create(result, 0);
    }

    public DiskResultWithData LastReadResult() {
        return __LastReadResult;
    }

    public DiskResultWithData LastWriteResult() {
        return __LastWriteResult;
    }

    @Override
    public void SetPower(boolean value) {
        GPIOMediator.Instance().SetPower(__Channel.GPIOIndex(), value);
    }

    /**
     * Frees buffers owned by this disk and by the worker thread. The wait before it is bounded, so
     * buffers are freed even if a command is still flagged as running.
     */
    @Override
    public void FreeAllCopyBuffers() {
        WaitWhileReadingOrWriting();
        CopyBufferManager.Instance().FreeAll(this);
        CopyBufferManager.Instance().FreeAll(__CommonThread);
    }

    /**
     * Sleeps 1 between checks for at most 500 passes, and returns without telling whether the
     * flags cleared.
     */
    public void WaitWhileReadingOrWriting() {
        // wait for read or write commands, they may still be using the buffers
        int waitCount = 0;
        while ((IsDiskReading() || IsDiskWriting()) && waitCount < 500) {
            Helper.ThreadSleep(1);
            waitCount++;
        }
    }

    /**
     * An unlocked disk counts as success with no command sent. Otherwise it needs a remembered
     * password and a channel accepted by CanStateBeRecoveredAfterPowerCycle. The password goes out
     * as a 512-byte data-out command with ir6 set to 0xA0 for master and 0xB0 otherwise, and any
     * exception becomes false.
     */
    public boolean TrySecurityUnlock() {
        if(!IsLocked()){
            return true;
        }
        if (GetLastUsedPassword() != null && CanStateBeRecoveredAfterPowerCycle()) {
            byte MASTER_LOCATION = (byte)0xA0;
            byte SLAVE_LOCATION = (byte)0xB0;
            ATARegisters securityUnlockRegisters = new ATARegisters()
                .Set(IDERegister.ir7, (byte)0xF2)
                .Set(IDERegister.ir6, (Location() == ATADeviceLocation.dlMaster) ? MASTER_LOCATION : SLAVE_LOCATION);
            try {
                return Channel().ProcessATACommand(securityUnlockRegisters, GetLastUsedPassword(), DataDirection.ddOut, DISK_DEFAULT_TIMEOUT, 512).Result() == ATAResult.ataOk;
            } catch (Exception e) {
                return false;
            }
        }
    	return false;
    }

    /**
     * Refuses other channels and negative lba, then reads the native maximum with the 48-bit or
     * 28-bit command matching LBA48 support. It refuses an lba above that maximum: a native 1000
     * rejects 1200 but accepts 800. Every failure, including an exception, is reported only as
     * false.
     */
    public boolean TrySetMaxAddress(long lba, boolean isVolatile){
        boolean isLba48Supported;
        if (!CanStateBeRecoveredAfterPowerCycle() || lba < 0) {
            return false;
        }
        try {
            isLba48Supported = LBA48Supported();
            ATAResultWithData result = (isLba48Supported ? ReadNativeMaxAddressExt() : ReadNativeMaxAddress());
            if (!result.IsOK() || result.LBA() < lba) {
                return false;
            }
            return isLba48Supported ? SetMaxAddressExt(lba, isVolatile) : SetMaxAddress(lba, isVolatile);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return Model() + " / " + SerialNumber();
    }

    /**
     * After the argument checks, a non-OK status from DarthVader.GetDestructionATAStatus for this
     * lba is returned before any disk command. The 28-bit read-long is tried only when the disk
     * lacks SCT or LBA48 support and lba is at most 0xFFFFFFF (268435455). If it is skipped or
     * fails, the SCT path is used, so lba 0x10000000 always goes to SCT.
     */
    public ATAResultWithData ReadLong(long lba, int timeout){
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }
        if (lba < 0) {
            throw new IllegalArgumentException("lba < 0");
        }
        boolean allowOldReadLong = !(SCTSupported() && LBA48Supported());
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, lba, 1, false);
        if (!badEmulatorResult.IsOK()){
            return badEmulatorResult;
        }
        if (allowOldReadLong && (lba <= 0xfffffff)) {
            ATAResultWithData res = ReadLongLBA28(lba, timeout);
            if (res.Result() == ATAResult.ataOk) {
                return res;
            }
        }
        return ReadLongSCT(lba, timeout);
    }

    /**
     * Writes 1024 random bytes as two sectors through the SCT write path; a new unseeded Random
     * gives different data on each call.
     */
    public ATAResult MakeBadSCT(long lba, int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }
        if (lba < 0) {
            throw new IllegalArgumentException("lba < 0");
        }
        Random r = new Random();
        byte[] data = new byte[1024];
        r.nextBytes(data);
        return WriteLongSCT(lba, data, 2, timeout);
    }

    public boolean IsBusy() {
        return false;
    }

    @Override
    public void Reset() {
        __Channel.Reset(__Location);
    }

    @Override
    public int NativePortNumber() {
        return -1;
    }

    /**
     * Each of these three passes only a command byte to ProcessSimpleATACommand; TrySetMaxAddress
     * compares against the LBA returned by the first two.
     */
    public ATAResultWithData ReadNativeMaxAddress() {
        return ProcessSimpleATACommand((byte) 0xf8);
    }

    public ATAResultWithData ReadNativeMaxAddressExt() {
        return ProcessSimpleATACommand((byte) 0x27);
    }

    public ATAResultWithData ReadAccessibleMaxAddress() {
        return ProcessSimpleATACommand((byte) 0x78);
    }
    
    /**
     * Model and serial followed by the channel index, for example "M / S" then "2"; used to name
     * the worker thread.
     */
    public String GetInformationId() {
        return this.toString() + Integer.toString(this.__Channel.Index());
    }

    public final String SmartAttributeName(int attributeId){
        return SmartProccesor.GetSmartAttributeName(this, attributeId);
    }

    abstract public Result ReadDeviceConfigurationOverlay();
    
    abstract public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector configuration);
    
    
	abstract public Result RestoreDeviceConfigurationOverlay();
	
	/**
	 * True only when identify data exists and is exactly 512 bytes long.
	 */
	public boolean HasIdSector() {
		return __IdentifyData != null && __IdentifyData.length == 512;
	} 
}
