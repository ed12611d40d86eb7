/*
 * Drives one AHCI SATA port as an HDDChannel by packing ATA commands into 20-byte host-to-device
 * register FIS and running them through Native under the channel's command lock. Commands arrive
 * as shadow-register sets, as byte writes gathered in an accumulator until the command register is
 * written, or as direct command/LBA/count calls. Native return codes become ATAResult values and
 * are checked against a PortState that is refreshed after each command and status read. For
 * commands other than reads and writes, the reply FIS is read back into cached register fields
 * that ReadB serves. Data moves through native CopyBuffers, and other buffers are staged through a
 * temporary one; WaitRDY and IdentifyDevice escalate through engine restarts, hard resets and
 * Linux SCSI rescans, partly steered by flags set on power-on.
 */
package DalmeTix.AHCI;

import DalmeTix.AHCI.FIS.PIOSetupFis;
import DalmeTix.AHCI.FIS.ReceivedFis;
import DalmeTix.AHCI.FIS.RegisterDevice2HostFis;
import DalmeTix.AHCI.FIS.RegisterHost2DeviceFis;
import DalmeTix.ATACommands;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.HDDChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.AtolaLogType;
import Common.Helper;
import Common.Pools.ByteArrayPool;
import Common.ShellHelper;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AHCIChannel extends HDDChannel {

    /**
     * Direction flag passed to Native.ExecuteFis; RunFis picks WRITE_DIRECTION only for ddOut, so
     * ddIn and ddNone both run as reads.
     */
    private static final byte READ_DIRECTION = 0;
    private static final byte WRITE_DIRECTION = 1;
    /**
     * C bit value for CreateFis: 1 places the command in FIS byte 2, while 0 moves it to byte 15
     * and leaves byte 2 zero.
     */
    private static final byte COMMAND_FIS = 1;
    /**
     * Bytes 0-15 carry the register fields and bytes 16-19 are zeroed in CreateFis.
     */
    private static final int REGISTER_FIS_SIZE = 20;
    private static final byte REGISTER_HOST_TO_DEVICE_FIS_TYPE = (byte) 0x27;
    /**
     * Timeout used by RunFis(byte) when the caller gives none.
     */
    private static final int TIMEOUT = 10_000;
    /**
     * Milliseconds after OnPowerChange during which IdentifyDevice first sleeps 1.5 s.
     */
    private static final int POWER_ON_TIME_LIMIT = 8_000;
    /**
     * Filled with __Index as the SCSI host number; writing "- - -" to a host's scan file asks the
     * Linux kernel to rescan all of its channels, targets and LUNs.
     */
    private static final String REGISTER_COMMAND_TEMPLATE = "echo - - - > /sys/class/scsi_host/host%d/scan";

    /**
     * Registers collected by WriteB; replaced with a fresh set after each command-register write
     * so values do not leak into the next command.
     */
    private ATARegisters __AtaAccumulator;
    private final PortState __PortState;
    private final ByteArrayPool __ByteArrayPool;
    private final ByteBuffer __ReceivedFisBuffer;
    private final Stopwatch __StopWatch;
    /**
     * Zero until the first power-on, so the POWER_ON_TIME_LIMIT check in IdentifyDevice fails and
     * no extra sleep happens.
     */
    private volatile long __LastPowerOnTime;
    private final byte __GPIOIndex, __AtaNativeIndex;
    /**
     * Volatile because WaitRDY, ExecuteFis and IdentifyDevice read these while HardReset,
     * OnPowerChange and IdentifyDevice change them, possibly on other threads.
     */
    private volatile boolean __IsFirstIdentify, __IsFirstIdentifyAfterPowerOn, __IsResetting, __InterruptsEnabled;

    /**
     * Copy of the last reply FIS registers, set only by SetDataFromReceivedFis and returned by
     * ReadB; they keep their old values when a reply carries neither FIS type.
     */
    private byte __DeviceRegister, __Lba0Register, __Lba1Register, __Lba2Register, __Lba3Register, __Lba4Register,
            __Lba5Register, __CountLowRegister, __CountHighRegister, __EndStatusRegister;

    /**
     * Accepts real indexes 0-6 and GPIO indexes 0-5; anything else throws IllegalArgumentException
     * before any field is set.
     */
    public AHCIChannel(AHCIController controller, byte gpioIndex, byte realIndex, byte nativeIndex) {
        super(controller, PortCommutation.SATA, realIndex);

        Preconditions.checkArgument(realIndex >= 0 && realIndex < 7);
        Preconditions.checkArgument(gpioIndex >= 0 && gpioIndex < 6);

        // The port starts with one unknown master device.
        __Devices = new ATADevice[] { new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0) };
        __AtaNativeIndex = nativeIndex;
        __GPIOIndex = gpioIndex;
        __LastMonitorStatusUpdateTime = 0;
        __ByteArrayPool = new ByteArrayPool();
        __AtaAccumulator = new ATARegisters();
        __PortState = new PortState(this);
        // Direct buffer of 0x100 bytes reused for every ReceiveFisWithData call, so its contents
        // are only valid until the next command.
        __ReceivedFisBuffer = ByteBuffer.allocateDirect(0x100);
        __StopWatch = Stopwatch.createStarted();
        __IsFirstIdentify = true;
        __LastPowerOnTime = 0;

        // __InterruptsEnabled starts false, so this call really reaches Native and turns
        // interrupts on.
        SwitchPortInterrupts(true);
    }

    /**
     * Runs the rescan for the SCSI host numbered __Index; the command's result is not checked.
     */
    private void RegisterInLinux() {
        String rescan = String.format(REGISTER_COMMAND_TEMPLATE, __Index);

        ShellHelper.RunShellCommandFull(rescan);
    }

    /**
     * Only a drop from attached to detached re-enables interrupts; a device appearing leaves the
     * interrupt mode unchanged.
     */
    private void UpdateStateAndSwitchInterruptsIfNeeded() {
        boolean isAttachedBefore = IsDeviceAttached();
        __PortState.Update();

        boolean isAttachedNow = IsDeviceAttached();
        if (isAttachedBefore && !isAttachedNow)
            SwitchPortInterrupts(true);
    }

    /**
     * True when the port reports an all-zero status or no device link; WaitRDY uses this to decide
     * on a hard reset.
     */
    private boolean IsWeirdDriveState() {
        return __PortState.IsZeroStatus() || !IsDeviceAttached();
    }

    /**
     * Any one of a zero status byte, an unfinished command or a stopped command engine makes the
     * channel unusable for a new command.
     */
    private boolean IsInvalidChannelState() {
        return __PortState.StatusByte() == 0 || !__PortState.IsCommandCompleted() ||
                !__PortState.CommandEngineStarted();
    }

    /**
     * The 5 ms pauses give the engine time to stop and start, and the final Update makes later
     * checks see the restarted state.
     */
    private synchronized void RestartCommandEngine() {
        Native.StopCommandEngine(ControllerIndex(), __Index);
        Helper.ThreadSleep(5);
        Native.StartCommandEngine(ControllerIndex(), __Index);
        Helper.ThreadSleep(5);
        __PortState.Update();
    }

    // Negative native results are error codes; anything else counts as success.
    private ATAResult ConvertToAtaResult(int fisResult) {
        switch (fisResult) {
        case -1:
            return ATAResult.ataERR;
        case -2:
            return ATAResult.ataUserAborted;
        case -3:
            return ATAResult.ataDRQTimeout;
        case -4:
            return ATAResult.ataRDYTimeout;
        }

        // A non-negative value, such as 4096, maps to ataOk, and ExecuteFis then uses it as the
        // transferred byte count.
        return ATAResult.ataOk;
    }

    /**
     * Returns 512 for two specific command/feature combinations and 0 for every other command, so
     * other commands sent through WriteB run without a data phase.
     */
    private int SetTransferSizeDependingOnCommand(ATARegisters command) {
        int transferSize = 0;
        byte commandCode = command.Get(IDERegister.ir7);
        byte featureCode = command.Get(IDERegister.ir1);

        if (commandCode == (byte) 0xB0 && featureCode == (byte) 0xD0)
            transferSize = 512;
        else if (commandCode == (byte) 0xF4)
            transferSize = 512;

        return transferSize;
    }

    /**
     * Runs the accumulated registers as a 28-bit command through ProcessATACommand with a 20000
     * timeout; WriteB drops the result, so callers see the outcome only through ReadB.
     */
    private ATAResultWithData ProcessATAAccumulator(byte command) {
        __AtaAccumulator.Set(IDERegister.ir7, command);

        int feature = Helper.ToUByte(__AtaAccumulator.Get(IDERegister.ir1));
        DataDirection direction = ATACommands.DetermineDirection(command, feature);
        int transferSize = SetTransferSizeDependingOnCommand(__AtaAccumulator);

        byte[] buffer = new byte[512];
        ATAResultWithData result = ProcessATACommand(__AtaAccumulator, buffer, direction, 20000, transferSize);

        return result;
    }

    /**
     * The register FIS is tried first; the PIO setup FIS is used only for commands with a data
     * phase, and when neither type matches both the result and the cached registers are left as
     * they were.
     */
    private void SetDataFromReceivedFis(ATAResultWithData result, ReceivedFis receivedFis, DataDirection direction) {
        PIOSetupFis pf = receivedFis.PioSetupFis();
        RegisterDevice2HostFis f = receivedFis.RegisterFis();
        long lba;
        int sectorCount;

        // 0x34: register device-to-host FIS, 0x5F: PIO setup FIS
        if (f.FisType() == 0x34) {
            // Six LBA bytes form a 48-bit address, and the two count bytes form a 16-bit sector
            // count.
            lba = Helper.ConvertByteParamsToLong(f.Lba0(), f.Lba1(), f.Lba2(), f.Lba3(), f.Lba4(), f.Lba5());
            sectorCount = Helper.ConvertByteParamsToInt(f.CountLow(), f.CountHigh());

            __DeviceRegister = f.Device();
            __Lba0Register = f.Lba0();
            __Lba1Register = f.Lba1();
            __Lba2Register = f.Lba2();
            __Lba3Register = f.Lba3();
            __Lba4Register = f.Lba4();
            __Lba5Register = f.Lba5();
            __CountLowRegister = f.CountLow();
            __CountHighRegister = f.CountHigh();

            result.SetShadowRegisters(0, lba, sectorCount, f.Device());
        } else if (direction != DataDirection.ddNone && pf.FisType() == 0x5F) {
            lba = Helper.ConvertByteParamsToLong(pf.Lba0(), pf.Lba1(), pf.Lba2(), pf.Lba3(), pf.Lba4(), pf.Lba5());
            sectorCount = Helper.ConvertByteParamsToInt(pf.CountLow(), pf.CountHigh());

            __DeviceRegister = pf.Device();
            __Lba0Register = pf.Lba0();
            __Lba1Register = pf.Lba1();
            __Lba2Register = pf.Lba2();
            __Lba3Register = pf.Lba3();
            __Lba4Register = pf.Lba4();
            __Lba5Register = pf.Lba5();
            __CountLowRegister = pf.CountLow();
            __CountHighRegister = pf.CountHigh();
            __EndStatusRegister = pf.EndStatus();

            result.SetShadowRegisters(0, lba, sectorCount, pf.Device());
        }
    }

    /**
     * Assumes 512-byte sectors, so 8 sectors give 4096 bytes; RunFis rejects sizes above 2097152,
     * which means more than 4096 sectors.
     */
    private int DefaultTransferSize(int sectorCount) {
        return sectorCount * 512;
    }

    /**
     * Uses 28-bit addressing when no high registers are given; otherwise the high feature and
     * count bytes become bits 8-15, e.g. low count 0x10 with high count 0x01 gives 0x0110.
     */
    private RegisterHost2DeviceFis CreateFis(ATARegisters lowRegisters, ATARegisters highRegisters) {
        byte command = lowRegisters.Get(IDERegister.ir7);
        int feature = Helper.ToUByte(lowRegisters.Get(IDERegister.ir1));
        int lbCount = Helper.ToUByte(lowRegisters.Get(IDERegister.ir2));
        long lba;

        if (highRegisters == null)
            lba = GetLBA28FromRegisters(lowRegisters);
        else {

            lba = GetLBA48FromRegisters(lowRegisters, highRegisters);
            feature |= (highRegisters.Get(IDERegister.ir1) << 8) & 0xFF00;
            lbCount |= (highRegisters.Get(IDERegister.ir2) << 8) & 0xFF00;
        }

        // The device byte comes from ir6 and the control byte from irAlt, and the C bit is always
        // set.
        byte device = lowRegisters.Get(IDERegister.ir6), control = lowRegisters.Get(IDERegister.irAlt);
        RegisterHost2DeviceFis fis = CreateFis(COMMAND_FIS, command, feature, lba, lbCount, device, control);

        return fis;
    }

    /**
     * Logs the FIS, sets the interrupt mode, times the native call, maps its return code,
     * refreshes the port state and checks the transferred byte count; any throwable becomes ataERR
     * with zero time.
     */
    private ATAResultWithData ExecuteFis(RegisterHost2DeviceFis fis, byte fisDirection, int nativeBufferIndex,
            int transferSize, int timeout, boolean unknownTransferSize) {

        ATAResultWithData result;

        try {
            AtolaLogger.Write(AtolaLogType.FIS, "%s  [DIR] %d  [IND] %d  [SIZE] %d  [TIME] %d", fis, fisDirection,
                    nativeBufferIndex, transferSize, timeout);

            // DMA commands run with port interrupts enabled and all other commands with them
            // disabled, which also decides below where the transferred byte count is read from.
            boolean switchInterrupts = ATACommands.IsDma(fis.Command());

            // Thrown inside the try, so the caller receives ataERR and a log entry rather than an
            // exception.
            if (switchInterrupts && unknownTransferSize)
                throw new UnsupportedOperationException("Cannot process dma command with unknown transfer size");

            SwitchPortInterrupts(switchInterrupts);

            __StopWatch.reset();
            __StopWatch.start();

            // An unknown size is sent as the 2097152-byte maximum that RunFis allows.
            int fisResult = Native.ExecuteFis(ControllerIndex(), __Index, nativeBufferIndex, fis.Array(), fisDirection,
                    unknownTransferSize ? 2097152 : transferSize, timeout);
            int transferredBytes = fisResult;
            ATAResult waitResult = ConvertToAtaResult(fisResult);
            // Refreshed before the error branch so that the logged state and the restart decision
            // reflect this command.
            __PortState.Update();

            WaitASecondIfResetting();

            if (waitResult != ATAResult.ataOk) {
                AtolaLogger.Write(AtolaLogType.FIS, "[ERR] %s | %s  [DIR] %d  [IND] %d  [SIZE] %d  [TIME] %d",
                        waitResult, fis, fisDirection, nativeBufferIndex, transferSize, timeout);
                AtolaLogger.Write(AtolaLogType.FIS, "[%d]    %s", __Index, __PortState.toString());

                // The engine is restarted only when the port shows an error and is no longer busy;
                // a still-busy port is left as it is.
                if (!__PortState.IsBusyStatus() && __PortState.IsErrorStatus())
                    RestartCommandEngine();
            }

            __StopWatch.stop();

            long commandTime = __StopWatch.elapsed(TimeUnit.NANOSECONDS);
            // The FIS byte array is returned to __ByteArrayPool once the command has run.
            __ByteArrayPool.Free(fis.Array());

            // With interrupts off, the count is taken from LastTransferredByteCount instead of the
            // native return value; a known size that falls short, e.g. 2048 of 4096 bytes, turns
            // success into ataERR.
            if (waitResult == ATAResult.ataOk && (transferSize > 0 || unknownTransferSize)) {
                if (!__InterruptsEnabled)
                    transferredBytes = Native.LastTransferredByteCount(ControllerIndex(), __Index);

                if (!unknownTransferSize && transferredBytes < transferSize)
                    waitResult = ATAResult.ataERR;
            }

            result = new ATAResultWithData(waitResult, commandTime, transferredBytes);
        } catch (Throwable e) {
            AtolaLogger.Write(e);
            result = new ATAResultWithData(ATAResult.ataERR, 0L);
        } finally {
            // Runs on every exit, exceptions included, so that a stopped or stuck engine is
            // started again for the next command.
            if (IsInvalidChannelState())
                Native.StartCommandEngine(ControllerIndex(), __Index);
        }

        return result;
    }

    /**
     * __IsResetting is true only while HardReset runs, so a command finishing during a reset waits
     * 1 s for the port to settle.
     */
    private void WaitASecondIfResetting() {
        if (__IsResetting)
            Helper.ThreadSleep(1000);
    }

    /**
     * Bytes 4-6 and 8-10 hold LBA bits 0-47, bytes 3 and 11 the feature and bytes 12-13 the count;
     * for 28-bit commands the LBA byte at bit 24 is also ORed into the device byte, e.g. LBA
     * 0x0A123456 with device 0xE0 gives byte 7 0xEA and byte 8 0x0A.
     */
    private RegisterHost2DeviceFis CreateFis(byte cBit, byte command, int feature, long lba, int lbCount,
            byte device, byte control, boolean isBufferCopyAllowed) {
        boolean isLba28 = ATACommands.IsLba28(command);
        // Taken from __ByteArrayPool; ExecuteFis returns it to the pool after the command.
        byte[] fis = __ByteArrayPool.Allocate(REGISTER_FIS_SIZE);

        fis[0] = REGISTER_HOST_TO_DEVICE_FIS_TYPE;
        fis[1] = (byte) (cBit << 7);

        fis[1] = (byte) (cBit << 7);
        fis[2] = cBit > 0 ? command : 0;
        fis[3] = (byte) (feature & 0xFF);
        fis[4] = (byte) (lba & 0xFF);

        fis[5] = (byte) ((lba >> 8) & 0xFF);
        fis[6] = (byte) ((lba >> 16) & 0xFF);
        fis[7] = device;

        if (isLba28)
            fis[7] |= ((lba >> 24) & 0xFF);

        fis[8] = (byte) ((lba >> 24) & 0xFF);
        fis[9] = (byte) ((lba >> 32) & 0xFF);
        fis[10] = (byte) ((lba >> 40) & 0xFF);
        fis[11] = (byte) ((feature >> 8) & 0xFF);
        fis[12] = (byte) (lbCount & 0xFF);
        fis[13] = (byte) ((lbCount >> 8) & 0xFF);
        fis[14] = control;
        fis[15] = cBit == 0 ? command : 0;

        for (int i = 16; i < REGISTER_FIS_SIZE; i++)
            fis[i] = 0;

        // isBufferCopyAllowed is read back in ProcessFisResult to decide whether read data is also
        // copied out into a byte array.
        RegisterHost2DeviceFis result = new RegisterHost2DeviceFis(fis, isBufferCopyAllowed);
        return result;
    }

    private RegisterHost2DeviceFis CreateFis(byte cBit, byte command, int feature, long lba, int lbCount,
            byte device, byte control) {
        return CreateFis(cBit, command, feature, lba, lbCount, device, control, true);
    }

    /**
     * Uses the fixed device byte 0xE0 and a zero control byte, so the caller's only inputs are
     * command, feature, LBA and count.
     */
    private RegisterHost2DeviceFis CreateCommandFis(byte command, int feature, long lba, int lbCount) {
        return CreateFis(COMMAND_FIS, command, feature, lba, lbCount, (byte) 0xE0,
                (byte) 0);
    }

    /**
     * Used for reads into a caller's buffer, where the data already sits in the CopyBuffer and no
     * extra byte-array copy is needed.
     */
    private RegisterHost2DeviceFis CreateFisWithoutBufferCopy(byte command, int feature, long lba, int lbCount) {
        return CreateFis(COMMAND_FIS, command, feature, lba, lbCount, (byte) 0xE0,
                (byte) 0, false);
    }

    private ATAResultWithData RunFis(RegisterHost2DeviceFis fis, DataDirection direction, byte[] parByteData,
            CopyBuffer buffer, long offset, int transferSize, int timeout) {
        return RunFis(fis, direction, parByteData, buffer, offset, transferSize, timeout, false);
    }

    /**
     * Central path for every command: it checks the arguments, applies write protection and
     * pending aborts, then runs the FIS under CommandLock and post-processes the result.
     */
    private ATAResultWithData RunFis(RegisterHost2DeviceFis fis, DataDirection direction, byte[] parByteData,
            CopyBuffer buffer, long offset, int transferSize, int timeout, boolean unknownTransferSize) {
        Preconditions.checkNotNull(fis);
        Preconditions.checkArgument(timeout > 0);
        Preconditions.checkArgument(offset >= 0);
        // A transfer above 2097152 bytes is rejected even when the size is otherwise valid.
        Preconditions.checkArgument(transferSize >= 0 && transferSize <= 2097152);

        int nativeBufferIndex = buffer == null ? -1 : buffer.ExternalIndex();

        // Without a data phase the direction must be ddNone; with one it must not be, writes need
        // a byte array or a native buffer, and a byte array needs a native buffer to be copied
        // into.
        if (transferSize <= 0 && !unknownTransferSize)
            Preconditions.checkArgument(direction == DataDirection.ddNone);
        else {
            Preconditions.checkArgument(direction != DataDirection.ddNone);

            if (direction == DataDirection.ddOut)
                Preconditions.checkArgument(parByteData != null || nativeBufferIndex >= 0);

            if (parByteData != null) {
                Preconditions.checkArgument(parByteData.length >= transferSize);
                Preconditions.checkArgument(nativeBufferIndex >= 0);
            }
        }

        // A blocked write returns ataERR before anything reaches the device.
        if (IsWriteProtectionBlock(fis, direction))
            return new ATAResultWithData(ATAResult.ataERR, 0L);

        // A pending abort is consumed here: it is cleared and reported as ataUserAborted, and no
        // command is sent.
        if (__IsAborted) {
            CancelAbortCurrentOperation();
            return new ATAResultWithData(ATAResult.ataUserAborted, 0L);
        }

        // Serializes command execution, so the shared received-FIS buffer and the cached registers
        // belong to one command at a time.
        synchronized (CommandLock()) {
            byte fisDirection = READ_DIRECTION;

            if (direction == DataDirection.ddOut) {
                fisDirection = WRITE_DIRECTION;

                if (parByteData != null) {
                    if (buffer == null) {
                        AtolaLogger.WriteError("Native buffer not found: " + nativeBufferIndex);
                        return new ATAResultWithData(ATAResult.ataERR, 0L);
                    }

                    // The byte data is written into the native buffer at the requested offset
                    // before the command starts.
                    buffer.Buffer().position((int) offset);
                    buffer.Buffer().put(parByteData);
                }
            }

            ATAResultWithData result = ExecuteFis(fis, fisDirection, nativeBufferIndex, transferSize, timeout,
                    unknownTransferSize);
            // For unknown sizes, the byte count measured by ExecuteFis replaces the zero passed in
            // as transferSize.
            result = ProcessFisResult(fis, result, direction, parByteData, buffer,
                    unknownTransferSize ? (int) result.SectorInfo() : transferSize, fis.Command());

            // Runs after every command under the lock, whatever its result.
            UpdateLastUsedPasswordIfNeeded(fis.Command(), result.Result(), parByteData);
            return result;
        }
    }

    /**
     * On success, read data is sized into the native buffer and optionally copied out; on failure
     * or port error, the result code is refined from the port state unless the device is gone.
     */
    private ATAResultWithData ProcessFisResult(RegisterHost2DeviceFis fis, ATAResultWithData result,
            DataDirection direction, byte[] parByteData, CopyBuffer buffer, int transferSize, byte command) {
        ATAResult waitResult = result.Result();
        int nativeBufferIndex = buffer == null ? -1 : buffer.ExternalIndex();
        byte[] resData = null;

        // A port error status sends even a native success into the failure branch.
        if (waitResult == ATAResult.ataOk && !__PortState.IsErrorStatus()) {
            if (direction == DataDirection.ddIn && nativeBufferIndex >= 0) {
                buffer.Buffer().rewind();
                // The buffer size is set to the bytes actually expected, which for unknown-size
                // commands is the measured count.
                buffer.SetSize(transferSize);

                if (fis.IsBufferCopyAllowed()) {
                    resData = Helper.GetBytesFromByteBuffer(buffer.Buffer(), transferSize);

                    if (parByteData != null)
                        System.arraycopy(resData, 0, parByteData, 0, resData.length);
                }
            }
        } else {
            // A detached device returns the unchanged result, without any reply FIS being read.
            if (!IsDeviceAttached())
                return result;

            // Interrupt status bits: 30 is the task file error, 24 the overflow
            if (__PortState.IsDREQStatus())
                waitResult = ATAResult.ataDRQTimeout;
            else if (__PortState.CheckInterruptStatus(0x40000000))
                waitResult = ATAResult.ataERR;
            else if (__PortState.CheckInterruptStatus(0x01000000))
                waitResult = ATAResult.ataERR;
        }

        // A new result carries the copied data, or null when copying is off or the command failed.
        result = new ATAResultWithData(waitResult, result.Time(), result.SectorInfo(), resData);

        // Reads and writes skip the reply FIS, so ReadB keeps returning registers from an earlier
        // command after them.
        if (!ATACommands.IsReadWrite(command)) {
            ReceivedFis receivedFis = ReceiveFisWithData();
            SetDataFromReceivedFis(result, receivedFis, direction);
        }

        return result;
    }

    /**
     * Rewinds the shared buffer so Native fills it from the start, then copies all 0x100 bytes; it
     * is reached from RunFis while CommandLock is held.
     */
    private ReceivedFis ReceiveFisWithData() {
        __ReceivedFisBuffer.rewind();
        Native.ReceiveFisWithData(ControllerIndex(), __Index, __ReceivedFisBuffer);

        byte[] byteData = Helper.GetBytesFromByteBuffer(__ReceivedFisBuffer, 0x100);
        return new ReceivedFis(byteData);
    }

    /**
     * Allocates one native buffer for this channel's UniqueIndex, copies writeBuffer in, runs
     * func, then copies the buffer out to readBuffer; try-with-resources closes the buffer on
     * every path.
     */
    ATAResultWithData RunWithNativeBuffer(CopyBuffer readBuffer, CopyBuffer writeBuffer,
            Function<CopyBuffer, ATAResultWithData> func) {
        ATAResultWithData res;

        try {
            try (CopyBuffer buffer = CopyBufferManager.Instance().AllocateNativeBuffer(1, this,
                    UniqueIndex())) {

                if (writeBuffer != null)
                    CopyBuffer(buffer, writeBuffer);

                res = func.apply(buffer);

                // The copy back runs whatever result func returned.
                if (readBuffer != null)
                    CopyBuffer(readBuffer, buffer);
            }
        } catch (Throwable e) {
            // Allocation, copy or command exceptions become a generic error result instead of
            // propagating.
            res = ATAResultWithData.Error();
            AtolaLogger.WriteError(e);
        }

        return res;
    }

    /**
     * Both buffers native uses Native.CopyMemory; otherwise the copy goes through
     * CopyWithThisOffset, moving source.Size() bytes in either case.
     */
    private void CopyBuffer(CopyBuffer destination, CopyBuffer source) {
        if (destination.IsNative() && source.IsNative())
            Native.CopyMemory(destination.Buffer(), source.Buffer(), source.Size());
        else
            source.CopyWithThisOffset(destination, 0, source.Size());
    }

    ATAResultWithData RunWithNativeBuffer(Function<CopyBuffer, ATAResultWithData> func) {
        return RunWithNativeBuffer(null, null, func);
    }

    /**
     * No-data command with zero feature, LBA and count and the default TIMEOUT.
     */
    public ATAResultWithData RunFis(byte command) {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, 0, 0);
        return RunFis(fis, DataDirection.ddNone, null, null, 0, 0, TIMEOUT);
    }

    public ATAResultWithData RunFis(byte command, long lba, int sectorCount, int timeout) {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        return RunFis(fis, DataDirection.ddNone, null, null, 0, 0, timeout);
    }

    public ATAResultWithData RunFis(byte command, int feature, long lba, int sectorCount, int timeout) {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, feature, lba, sectorCount);
        return RunFis(fis, DataDirection.ddNone, null, null, 0, 0, timeout);
    }

    /**
     * Reads into the buffer from offset 0 with the size derived from the sector count, e.g. 16
     * sectors read 8192 bytes.
     */
    public ATAResultWithData RunFisRead(byte command, CopyBuffer buffer, long lba, int sectorCount, int timeout) {
        int transferSize = DefaultTransferSize(sectorCount);
        return RunFisRead(command, buffer, lba, sectorCount, 0, transferSize, timeout);
    }

    public ATAResultWithData RunFisRead(byte command, CopyBuffer buffer, int feature, long lba, int sectorCount,
            int timeout) {
        int transferSize = DefaultTransferSize(sectorCount);
        return RunFisRead(command, buffer, feature, lba, sectorCount, 0, transferSize, timeout);
    }

    public ATAResultWithData RunFisRead(byte command, CopyBuffer buffer, long lba, int sectorCount, long offset,
            int transferSize, int timeout) {
        return RunFisRead(command, buffer, 0, lba, sectorCount, offset, transferSize, timeout);
    }

    /**
     * A native buffer is read into directly; any other buffer is staged through a temporary native
     * buffer and copied back afterwards.
     */
    public ATAResultWithData RunFisRead(byte command, CopyBuffer buffer, int feature, long lba, int sectorCount,
            long offset, int transferSize, int timeout) {
        Preconditions.checkNotNull(buffer);

        RegisterHost2DeviceFis fis = CreateFisWithoutBufferCopy(command, feature, lba, sectorCount);

        if (buffer.IsNative())
            return RunFis(fis, DataDirection.ddIn, null, buffer, offset, transferSize, timeout);

        Function<CopyBuffer, ATAResultWithData> f = new Function<CopyBuffer, ATAResultWithData>() {
            @Override
            public ATAResultWithData apply(CopyBuffer nativeBuffer) {
                return RunFis(fis, DataDirection.ddIn, null, nativeBuffer, offset, transferSize, timeout);
            }
        };

        return RunWithNativeBuffer(buffer, null, f);
    }

    /**
     * Wraps the bytes in a CopyBuffer and writes them with LBA 1 and count 1, while the transfer
     * size is the full array length.
     */
    public ATAResultWithData RunFisWrite(byte command, byte[] byteData, int feature, int timeout) {
        CopyBuffer buffer = new CopyBuffer(byteData.length);
        buffer.FillBuffer(byteData);
        return RunFisWrite(command, buffer, feature, 1, 1, 0, byteData.length, timeout);
    }

    /**
     * The byte array is copied by RunFis into a temporary native buffer at offset 0 before the
     * command runs.
     */
    public ATAResultWithData RunFisWrite(byte command, byte[] byteData, long lba, int sectorCount, int timeout) {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        int transferSize = DefaultTransferSize(sectorCount);

        Function<CopyBuffer, ATAResultWithData> f = new Function<CopyBuffer, ATAResultWithData>() {
            @Override
            public ATAResultWithData apply(CopyBuffer buffer) {
                return RunFis(fis, DataDirection.ddOut, byteData, buffer, 0, transferSize, timeout);
            }
        };

        return RunWithNativeBuffer(f);
    }

    public ATAResultWithData RunFisWrite(byte command, CopyBuffer buffer, long lba, int sectorCount, long offset,
            int transferSize, int timeout) {
        return RunFisWrite(command, buffer, 0, lba, sectorCount, offset, transferSize, timeout);
    }

    /**
     * A native buffer is written from directly only when it belongs to this channel's controller;
     * otherwise its contents are first copied into a temporary native buffer.
     */
    public ATAResultWithData RunFisWrite(byte command, CopyBuffer buffer, int feature, long lba, int sectorCount,
            long offset, int transferSize, int timeout) {
        Preconditions.checkNotNull(buffer);

        RegisterHost2DeviceFis fis = CreateCommandFis(command, feature, lba, sectorCount);

        if (buffer.IsNative() && IsSameController(buffer))
            return RunFis(fis, DataDirection.ddOut, null, buffer, offset, transferSize, timeout);

        Function<CopyBuffer, ATAResultWithData> f = new Function<CopyBuffer, ATAResultWithData>() {
            @Override
            public ATAResultWithData apply(CopyBuffer nativeBuffer) {
                return RunFis(fis, DataDirection.ddOut, null, nativeBuffer, offset, transferSize, timeout);
            }
        };

        return RunWithNativeBuffer(null, buffer, f);
    }

    /**
     * Compares by identity against every native buffer of the owning AHCIController.
     */
    private boolean IsSameController(CopyBuffer buffer) {
        for (CopyBuffer[] buffers : ((AHCIController) Controller()).NativeBuffers()) {
            for (CopyBuffer currentBuffer : buffers) {
                if (currentBuffer == buffer)
                    return true;
            }
        }

        return false;
    }

    public ATAResult WaitReady(int timeout) {
        Preconditions.checkArgument(timeout >= 0);
        return WaitRDY(ATADeviceLocation.dlMaster, timeout);
    }

    /**
     * Returns at once when the drive is ready and the channel valid; otherwise it polls under
     * __Timer while a 1 ms timer task counts roughly elapsed milliseconds in __Counter.
     */
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) {
        ATAStatus status = ReadStatusImmediate(location);

        if (status.IsReady() && !IsInvalidChannelState())
            return ATAResult.ataOk;

        synchronized (__Timer) {
            __Counter = 0;

            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    __Counter++;
                }

            };

            __Timer.schedule(timerTask, 0, 1);

            try {
                boolean resetIssued = false,
                        restartMade = false,
                        puisActionsMade = false;

                // Hard resets are allowed only when the total wait exceeds this many milliseconds,
                // so a 2000 ms wait never resets.
                int RESET_TIMEOUT = 3000;

                // Each recovery step runs at most once per call and only one step runs per pass:
                // start a stopped engine, hard reset a weird drive, restart the engine after 5000
                // ticks with a SATA error, or rescan and reset after 10000 ticks on the first
                // identify after power-on.
                while (status.Busy || !status.Ready || !status.IsValid() || IsInvalidChannelState()) {
                    status = ReadStatusImmediate(location);

                    if (!__PortState.CommandEngineStarted()) {
                        Native.StartCommandEngine(ControllerIndex(), __Index);
                        Helper.ThreadSleep(1);
                    } else if (IsWeirdDriveState() &&
                            (millis > RESET_TIMEOUT && !resetIssued)) {
                        HardReset();
                        resetIssued = true;
                    } else if (__Counter > 5000 && __PortState.SataError() > 0 && !restartMade) {
                        RestartCommandEngine();
                        restartMade = true;
                    } else if (__IsFirstIdentifyAfterPowerOn && __Counter > 10000 && !puisActionsMade) {
                        RegisterInLinux();
                        HardReset();
                        puisActionsMade = true;
                        // The rescan and reset extend the budget by 10000 ms, so the drive gets
                        // time to come up afterwards.
                        millis += 10000;
                    }

                    // Checked after the recovery steps, so a budget extended in this pass is
                    // already respected.
                    if (__Counter > millis)
                        break;

                    if (IsAborted()) {
                        CancelAbortCurrentOperation();
                        __Counter = 0;
                        // __Counter is reset on abort, and the finally block still cancels the
                        // timer task.
                        return ATAResult.ataUserAborted;
                    }
                }

                if (__Counter > millis)
                    return ATAResult.ataRDYTimeout;
            } finally {
                // Cancelling and purging stops the tick task from running after the wait has
                // ended.
                timerTask.cancel();
                __Timer.purge();
            }

        }

        return ATAResult.ataOk;
    }

    /**
     * Status and error come live from the port state after a refresh; count, LBA and device come
     * from the last reply FIS, and any other register throws.
     */
    public byte ReadB(IDERegister reg) {
        UpdateStateAndSwitchInterruptsIfNeeded();

        if (reg == IDERegister.ir7 || reg == IDERegister.irAlt)
            return __PortState.StatusByte();
        else if (reg == IDERegister.ir1)
            return __PortState.ErrorByte();
        else if (reg == IDERegister.ir2)
            return __CountLowRegister;
        else if (reg == IDERegister.ir3)
            return __Lba0Register;
        else if (reg == IDERegister.ir4)
            return __Lba1Register;
        else if (reg == IDERegister.ir5)
            return __Lba2Register;
        else if (reg == IDERegister.ir6)
            return __DeviceRegister;

        throw new UnsupportedOperationException();
    }

    public short ReadW(IDERegister reg, ATADeviceLocation location) {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs the registers as a 28-bit command by passing no high registers.
     */
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int timeout,
            int transferSize) {
        return ProcessATACommand48(regs, null, data, direction, timeout, transferSize);
    }

    /**
     * Validates arguments, builds the FIS and runs it inside a temporary native buffer, even for
     * commands without data.
     */
    public ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi, byte[] data,
            DataDirection direction, int timeout, int transferSize) {
        Preconditions.checkNotNull(regsLo);
        Preconditions.checkNotNull(direction);
        Preconditions.checkArgument(timeout >= 0);
        Preconditions.checkArgument(transferSize >= 0);

        if (direction == DataDirection.ddOut) {
            Preconditions.checkArgument(data != null);
            Preconditions.checkArgument(transferSize > 0);
        }

        if (data != null) {
            Preconditions.checkArgument(data.length >= transferSize);
        }

        RegisterHost2DeviceFis fis = CreateFis(regsLo, regsHi);

        Function<CopyBuffer, ATAResultWithData> f = new Function<CopyBuffer, ATAResultWithData>() {
            @Override
            public ATAResultWithData apply(CopyBuffer buffer) {
                return RunFis(fis, direction, data, buffer, 0, transferSize, timeout);
            }
        };

        return RunWithNativeBuffer(f);
    }

    /**
     * For ddOut the whole data array is the size; for other directions it is 0 with the unknown
     * flag, so ExecuteFis allows up to 2097152 bytes and reports what arrived.
     */
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data,
            DataDirection direction, int timeout) {
        Preconditions.checkNotNull(regs);
        Preconditions.checkNotNull(direction);
        Preconditions.checkArgument(timeout >= 0);

        if (data != null) {
            Preconditions.checkArgument(data.length >= 0);
        }

        RegisterHost2DeviceFis fis = CreateFis(regs, null);

        Function<CopyBuffer, ATAResultWithData> f = new Function<CopyBuffer, ATAResultWithData>() {
            @Override
            public ATAResultWithData apply(CopyBuffer buffer) {
                return RunFis(fis, direction, data, buffer, 0, direction == DataDirection.ddOut ? data.length : 0,
                        timeout, true);
            }
        };

        return RunWithNativeBuffer(f);
    }

    /**
     * Writing the command register runs everything gathered so far and starts a new accumulator;
     * writes to other registers only store the value.
     */
    public void WriteB(IDERegister reg, byte value) {
        if (reg == IDERegister.ir7) {
            ProcessATAAccumulator(value);
            __AtaAccumulator = new ATARegisters();
        } else
            __AtaAccumulator.Set(reg, value);
    }

    public void WriteW(IDERegister reg, short value) {
        throw new UnsupportedOperationException();
    }

    public int WriteSectorDirect(byte[] data) {
        throw new UnsupportedOperationException();
    }

    public void Reset() {
        Reset(ATADeviceLocation.dlMaster);
    }

    /**
     * __IsResetting makes a concurrent ExecuteFis wait, and the finally block clears it even when
     * a native call throws.
     */
    public void HardReset() {
        __IsResetting = true;

        try {
            Native.StopCommandEngine(ControllerIndex(), __Index);
            Helper.ThreadSleep(100);
            Native.HardReset(ControllerIndex(), __Index);
            Helper.ThreadSleep(50);
            Native.StartCommandEngine(ControllerIndex(), __Index);

            // Interrupts are turned back on and the refreshed state reflects the port after the
            // reset.
            SwitchPortInterrupts(true);
            UpdateStateAndSwitchInterruptsIfNeeded();
        } finally {
            __IsResetting = false;
        }

    }

    public synchronized void Reset(ATADeviceLocation location) {
        HardReset();
    }

    /**
     * __LastRealStatus and __LastRealError hold this read, while __LastStatus and __LastError
     * gather every bit seen by ORing successive reads.
     */
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        UpdateStateAndSwitchInterruptsIfNeeded();

        __LastRealStatus = __PortState.StatusByte();
        __LastRealError = __PortState.ErrorByte();

        __LastStatus |= __LastRealStatus;
        __LastError |= __LastRealError;

        return ATAStatus.Create(__LastRealStatus, __LastRealError);
    }

    /**
     * GPIO indexes 3-5 count as target ports and 0-2 do not; this decides write protection and the
     * UniqueIndex offset.
     */
    public boolean IsTarget() {
        return __GPIOIndex >= 3;
    }

    /**
     * Throws when the single device has not been replaced by an AHCIDisk.
     */
    public AHCIDisk AHCIDisk() {
        ATADevice device = __Devices[0];

        if (!(device instanceof AHCIDisk))
            throw new UnsupportedOperationException("!(device instanceof AHCIDisk)");

        return (AHCIDisk) device;
    }

    /**
     * Attached only when both low bits of the SATA status are set, e.g. 0x13 is attached and 0x01
     * is not.
     */
    public boolean IsDeviceAttached() {
        return (__PortState.SataStatusLowByte() & 0b11) == 0b11;
    }

    public synchronized void InitChannel(ATADeviceLocation location) {
    }

    /**
     * Escalates until a disk is detected: a first-call reset, then a reset or engine restart by
     * error type, a 500 ms retry, and finally reset, SCSI delete and reset with 3 s pauses.
     */
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        if (System.currentTimeMillis() - __LastPowerOnTime < POWER_ON_TIME_LIMIT)
            Helper.ThreadSleep(1500);

        ATAIdentifyStatusWithData result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);

        // The first call after construction always gets a hard reset with 1 s pauses on both sides
        // before identifying.
        if (__IsFirstIdentify) {
            __IsFirstIdentify = false;

            Helper.ThreadSleep(1000);
            HardReset();

            Helper.ThreadSleep(1000);
            result = super.IdentifyDevice(location, timeout);
        }

        if (result.Status() != ATAIdentifyStatus.idsDiskDetected) {
            __PortState.Update();

            if (__PortState.SataError() > 0) {
                HardReset();
                Helper.ThreadSleep(600);
            } else if (IsInvalidChannelState() || __PortState.IsErrorStatus()) {
                RestartCommandEngine();
                Helper.ThreadSleep(100);
            }

            result = super.IdentifyDevice(location, timeout);

            // An aborted identify returns at once, skipping the flag clear, the interrupt switch
            // and the device update below.
            if (result.Status() == ATAIdentifyStatus.idsAborted)
                return result;

            if (result.Status() != ATAIdentifyStatus.idsDiskDetected) {
                Helper.ThreadSleep(500);
                result = super.IdentifyDevice(location, timeout);
            }

            if (result.Status() != ATAIdentifyStatus.idsDiskDetected) {
                if (result.Status() == ATAIdentifyStatus.idsAborted)
                    return result;

                Reset();
                Helper.ThreadSleep(3000);
                ScsiDeviceDelete();
                Helper.ThreadSleep(3000);
                Reset();
                Helper.ThreadSleep(3000);
                result = super.IdentifyDevice(location, timeout);
            }
        }

        // The identify's ready waits have had their power-on recovery; later waits go without it.
        __IsFirstIdentifyAfterPowerOn = false;

        SwitchPortInterrupts(true);

        // Device information is updated only for a detected disk.
        if (result.Status() == ATAIdentifyStatus.idsDiskDetected)
            UpdateDeviceInformation(location, result);

        return result;
    }

    /**
     * Finds the single host directory under the ATA port's sysfs device and writes 1 to the
     * matching SCSI device's delete file, e.g. host3 leads to host3/target3:0:0/3:0:0:0/delete;
     * returns false when there are zero or several hosts or the file is missing.
     */
    private boolean ScsiDeviceDelete() {
        final String ataPath = String.format("/sys/class/ata_port/ata%d/device", __AtaNativeIndex);
        String[] host = new File(ataPath)
                .list((dir, name) -> name.startsWith("host"));

        if (host == null || host.length != 1)
            return false;

        String scsiNum = host[0].replace("host", "");
        final String scsiDeletePath = String.format("%s/%s/target%s:0:0/%s:0:0:0/delete", ataPath, host[0], scsiNum,
                scsiNum);

        if (new File(scsiDeletePath).exists()) {
            ShellHelper.RunShellCommand("echo 1 > " + scsiDeletePath);
            AtolaLogger.Write("SCSI initialized: " + scsiNum);
            return true;
        }

        return false;
    }

    /**
     * The 100 ms pause gives the engine time to stop before the caller continues.
     */
    public void StopCommandEngine() {
        Native.StopCommandEngine(ControllerIndex(), __Index);
        Helper.ThreadSleep(100);
    }

    /**
     * Only power-on is handled: it arms the post-power-on recovery in WaitRDY, starts the
     * POWER_ON_TIME_LIMIT window and hard resets the port; power-off does nothing here.
     */
    public synchronized void OnPowerChange(boolean enabled) {
        if (enabled) {
            __IsFirstIdentifyAfterPowerOn = true;
            __LastPowerOnTime = System.currentTimeMillis();

            HardReset();
            SwitchPortInterrupts(true);
        }
    }

    public PortState State() {
        return __PortState;
    }

    public int GPIOIndex() {
        return __GPIOIndex;
    }

    /**
     * The base class abort flag is set first, then the native layer is told; cancelling undoes the
     * steps in reverse order.
     */
    public void AbortCurrentOperation() {
        super.AbortCurrentOperation();
        Native.AbortCurrentOperation(ControllerIndex(), __Index);
    }

    public void CancelAbortCurrentOperation() {
        Native.CancelAbortCurrentOperation(ControllerIndex(), __Index);
        super.CancelAbortCurrentOperation();
    }

    /**
     * Target ports are never blocked, and source ports only when GPIOMediator reports write
     * protection; the command, feature, direction, LBA and count then decide.
     */
    public boolean IsWriteProtectionBlock(RegisterHost2DeviceFis fis, DataDirection direction) {
        if (IsTarget() || !GPIOMediator.Instance().IsWriteProtectedSource())
            return false;

        Preconditions.checkNotNull(fis);
        Preconditions.checkNotNull(direction);
        return IsWriteProtectionBlock(fis.Command(), fis.Feature(), direction, fis.LBA(),
                fis.SectorCount());
    }

    /**
     * Does nothing when the mode is already set; the 5 ms pause follows only a real change.
     */
    public synchronized void SwitchPortInterrupts(boolean enable) {
        if (enable == __InterruptsEnabled)
            return;

        Native.SwitchPortInterrupts(ControllerIndex(), __Index, enable);
        __InterruptsEnabled = enable;
        Helper.ThreadSleep(5);
    }

    /**
     * Refreshes first so the answer reflects the current port; a detached port never counts as
     * running.
     */
    public boolean IsCommandRunning() {
        __PortState.Update();
        return IsDeviceAttached() && __PortState.IsBusyStatus();
    }

    public byte ControllerIndex() {
        return ((AHCIController) __Controller).Index();
    }

    /**
     * On controllers other than DevboardSataController, target ports add 3 to the base index, e.g.
     * base 1 becomes 4.
     */
    public int UniqueIndex() {
        int offset;

        if (__Controller instanceof DevboardSataController)
            offset = 0;
        else
            offset = IsTarget() ? 3 : 0;

        return super.UniqueIndex() + offset;
    }
}
