/*
 * Drives one ATA channel by polling its task-file registers: a command is staged in an
 * ATARegisters object, filtered by the write-protection check, then written register by register
 * under CommandLock, and its data moves in 512-byte sectors, one 16-bit word at a time, with RDY,
 * ERR and DRQ checked after each sector. ProcessATACommand carries the data path. IdentifyDevice,
 * SetFeature and ProcessATACommand48 build register sets and route them through it, and the 48-bit
 * variant does two passes. Every status read refreshes the shared __Last* fields, which
 * GetStatusForMonitor and IsDeviceAttached report without issuing a command. The static helpers
 * pack and unpack 28-bit and 48-bit LBAs into registers ir3 to ir6.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.ByteArrayList;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.base.Preconditions;

/**
 * This abstract class allows to control ATA HDD channel.
 * Inherit its classes to support some specific HDD controllers.
 * The class manage attached HDD via controller's registers, etc.
 */
public abstract class HDDChannel extends ATAChannel
{
    /**
     * Device and head register on-mask which allows to use LBA28 bits.
     */
    public static final byte LBA_MODE_CODE = (byte)0x40;
    protected static final int IDENTIFY_DEVICE_TIMEOUT = 20 * 1000;
    private static final int DEFAULT_TIMEOUT = 20 * 1000;
    /**
     * Compared against differences of System.currentTimeMillis(), so it is in milliseconds.
     */
    private static final int GET_STATUS_MONITOR_INTERVAL = 300;

    /**
     * Set only by the public constructor. The protected constructors leave both ports at Java's
     * default of zero.
     */
    protected int __BasePort;
    protected int __AltPort;
    /**
     * Status byte from the most recent status read, whichever register it came from.
     */
    protected byte __LastStatus;
    /**
     * Error bits are ORed in on every status read, so they stay set until GetStatusForMonitor
     * replaces them with __LastRealError.
     */
    protected byte __LastError;
    protected byte __LastRealStatus;
    /**
     * Error byte from the most recent read only, with no accumulation.
     */
    protected byte __LastRealError;
    /**
     * Every status read stamps this field, not only monitor calls.
     */
    protected long __LastMonitorStatusUpdateTime;//ms

    /**
     * Create new instance from ATA HDD Channel
     *
     * @param controller Parent ATA HDD Controller
     * @param basePort Base port of the channel
     * @param altPort Control port of the channel (see aux-registers list)
     * @param port Port commutation of the channel
     * @param channelIndex Index of the channel
     */
    public HDDChannel(ATAController controller, int basePort, int altPort, PortCommutation port, byte channelIndex)
    {
        super(controller, channelIndex);
        __BasePort = basePort;
        __AltPort = altPort;
        __Port = port;
    }

    protected HDDChannel(ATAController controller, PortCommutation port) {
        // Delegates with channel index zero.
        this(controller, port, (byte) 0);
    }

    protected HDDChannel(ATAController controller, PortCommutation port, byte channelIndex) {
        super(controller, channelIndex);
        __Port = port;
    }

    /**
     * Runs after the command is issued and again after each sector. A RDY timeout is returned at
     * once. Any other WaitRDY result lets the status check run, and an ERR bit becomes ataERR.
     * When isReadyToCheckDRQ is true, a missing DRQ also becomes ataERR, because the device should
     * be asking for the next sector.
     */
    private ATAResult RunAfterCommandChecks(ATADeviceLocation location, int RDYTimeout, boolean isReadyToCheckDRQ) {
        ATAResult Result = ATAResult.ataOk;
        ATAResult waitResult = WaitRDY(location, RDYTimeout);
        if (waitResult.equals(ATAResult.ataRDYTimeout)) {
            return ATAResult.ataRDYTimeout;
        }

        ATAStatus Status = ReadStatusReg7();
        if (Status.Error) {
            Result = ATAResult.ataERR;
        } else if (isReadyToCheckDRQ) {
            if (!Status.Dreq) {
                Result = ATAResult.ataERR;
            }
        }
        return Result;
    }

    private boolean BitIsOn(short regMask2, IDERegister rr2) {
        // Tests the mask bit at the enum's ordinal position. For example, ordinal 2 tests mask &
        // 0x4.
        return (((regMask2 >> rr2.ordinal()) & 1) == 1);
    }

    private void WriteByteIfNecessary(short regMask2, ATARegisters regs2, IDERegister rr2) {
        // A register whose mask bit is clear is left unwritten, so it keeps whatever value the
        // hardware already holds.
        if (BitIsOn(regMask2, rr2)) {
            WriteB(rr2, regs2.Get(rr2));
        }
    }

    /**
     * Updating last password if it needed.
     * @param cmd Specified command.
     * @param res Command result.
     * @param data Password data sent with the command.
     */
    protected void UpdateLastUsedPasswordIfNeeded(byte cmd, ATAResult res, byte[] data) {
        // 0xF2 is the ATA SECURITY UNLOCK opcode. The password is remembered only when the device
        // accepted it, and it is always stored on the master device.
        if ((cmd == (byte) 0xF2) && (res == ATAResult.ataOk)) {
            MasterDevice().SetLastUsedPassword(data);
        }
    }

    /**
     * Is the command must be blocked when connected device under write protection.
     * @param cmd Command.
     * @param feature Feature.
     * @param dataDirection Data direction
     * @param blockNumber Block number
     * @param sectorCount Sector count
     * @return True if a command should be blocked.
     */
    public boolean IsWriteProtectionBlock(byte cmd, int feature, DataDirection dataDirection, long blockNumber, int sectorCount) {
        // Filtering applies only on a non-target channel while GPIO reports the source as
        // write-protected. Otherwise every command passes.
        if (!IsTarget() && GPIOMediator.Instance().IsWriteProtectedSource()) {
            Preconditions.checkNotNull(dataDirection);
            // Whatever IsAnyReadCommand does not class as a read is blocked and logged.
            if (!IsAnyReadCommand(cmd, feature, dataDirection, blockNumber, sectorCount)) {
                AtolaLogger.Write(String.format("Command %x filtered by Write Protection", cmd));
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
    /**
     * Is the command must be blocked when connected device under write protection.
     * @param ATARegisters Command's ATARegister.
     * @param DataDirection Command's DataDirection.
     * @return True if a command should be blocked.
     */
    public boolean IsWriteProtectionBlock(ATARegisters ATARegisters, DataDirection DataDirection) {
        Preconditions.checkNotNull(ATARegisters);
        Preconditions.checkNotNull(DataDirection);

        // Pulls command, feature, count and LBA28 out of the staged registers. Feature and count
        // are widened as unsigned bytes, so 0xFF becomes 255 and not -1.
        byte cmd = ATARegisters.Get(IDERegister.ir7);
        int feature = Helper.ToUByte(ATARegisters.Get(IDERegister.ir1));
        int sectorCount = Helper.ToUByte(ATARegisters.Get(IDERegister.ir2));// 0 = 256 sectors, see ATA.
        long blockNumber = GetLBA28FromRegisters(ATARegisters);
        return IsWriteProtectionBlock(cmd, feature, DataDirection, blockNumber, sectorCount);
    }

    /**
     * Write LBA28 address in the registers
     */
    public static void PutLBA28ToRegisters(ATARegisters registers, long lba)
    {
        if (registers == null)
            throw new IllegalArgumentException("registers");

        // Example: lba 0x01234567 gives ir3=0x67, ir4=0x45, ir5=0x23 and ir6=0xE1. The 0xE0 keeps
        // LBA mode on, and only bits 24 to 27 go into the low nibble, so higher bits are dropped.
        registers.Set(IDERegister.ir3, (byte) (lba & 0xFF));
        registers.Set(IDERegister.ir4, (byte) (lba >> 8 & 0xFF));
        registers.Set(IDERegister.ir5, (byte) (lba >> 16 & 0xFF));
        //Switch to logical addresses mode (Not CHS)
        registers.Set(IDERegister.ir6, (byte) (0xe0 | (lba >> 24 & 0x0f)));
    }

    /**
     * Retrieve LBA28 address from the registers
     */
    public static long GetLBA28FromRegisters(ATARegisters regs)
    {
        if (regs == null)
            throw new IllegalArgumentException("regs");

        // Inverse of PutLBA28ToRegisters. The upper nibble of ir6, which holds the mode and device
        // bits, is masked off. For example, ir3..ir6 = 0x67,0x45,0x23,0xE1 gives 0x01234567.
        return (long)Helper.ToUByte(regs.Get(IDERegister.ir3))
                | ((long)Helper.ToUByte(regs.Get(IDERegister.ir4)) << 8)
                | ((long)Helper.ToUByte(regs.Get(IDERegister.ir5)) << 16)
                | ((long)(Helper.ToUByte(regs.Get(IDERegister.ir6)) & 0x0f) << 24);
    }

    /**
     * Write LBA48 (big address part) to the registers
     */
    public static void PutLBA48ToRegistersHi(ATARegisters registers, long lba)
    {
        if (registers == null)
            throw new IllegalArgumentException("registers");

        // Example: lba 0x123456789ABC puts 0x56, 0x34 and 0x12 into ir3, ir4 and ir5. This is the
        // high-order pass of a 48-bit command.
        registers.Set(IDERegister.ir3, (byte) (lba >> 24 & 0xFF));
        registers.Set(IDERegister.ir4, (byte) (lba >> 32 & 0xFF));
        registers.Set(IDERegister.ir5, (byte) (lba >> 40 & 0xFF));
    }

    /**
     * Write LBA48 (little address part) to the registers
     */
    public static void PutLBA48ToRegistersLo(ATARegisters registers, long lba)
    {
        if (registers == null)
            throw new IllegalArgumentException("registers");

        // For the same lba 0x123456789ABC this puts 0xBC, 0x9A and 0x78 into ir3, ir4 and ir5.
        // Register ir6 is not touched, so the caller sets device selection.
        registers.Set(IDERegister.ir3, (byte) (lba & 0xFF));
        registers.Set(IDERegister.ir4, (byte) (lba >> 8 & 0xFF));
        registers.Set(IDERegister.ir5, (byte) (lba >> 16 & 0xFF));
    }

    /**
     * Get LBA48 (both parts) from the registers
     */
    public static long GetLBA48FromRegisters(ATARegisters regsLo, ATARegisters regsHi)
    {
        if (regsLo == null)
            throw new IllegalArgumentException("regs");

        // Joins three bytes from each register set, with regsLo as bits 0 to 23 and regsHi as bits
        // 24 to 47, which reverses the two Put helpers.
        return (long)Helper.ToUByte(regsLo.Get(IDERegister.ir3))
                | ((long)Helper.ToUByte(regsLo.Get(IDERegister.ir4)) << 8)
                | ((long)Helper.ToUByte(regsLo.Get(IDERegister.ir5)) << 16)
                | ((long)Helper.ToUByte(regsHi.Get(IDERegister.ir3)) << 24)
                | ((long)Helper.ToUByte(regsHi.Get(IDERegister.ir4)) << 32)
                | ((long)Helper.ToUByte(regsHi.Get(IDERegister.ir5)) << 40);
    }

    @Override
    public void SetMasterDevice(ATADevice masterDevice)
    {
        if (masterDevice == null)
            throw new IllegalArgumentException("device");

        super.SetMasterDevice(masterDevice);
    }

    @Override
    public void SetSlaveDevice(ATADevice slaveDevice)
    {
        if (slaveDevice == null)
            throw new IllegalArgumentException("device");

        super.SetSlaveDevice(slaveDevice);
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        // Zero or a negative timeout falls back to IDENTIFY_DEVICE_TIMEOUT.
        if (timeout <= 0)
            timeout = IDENTIFY_DEVICE_TIMEOUT;

        // Stays idsDiskDetected for ataOk and for any result not handled below.
        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;
        ATARegisters regs = new ATARegisters();
        byte dsCode = GetDeviceSelectionCode(location);
        // ORs in 0x40 so the device-select byte keeps the LBA bit set.
        dsCode |= LBA_MODE_CODE;
        regs.Set(IDERegister.ir6, dsCode);//Drive selection
        regs.Set(IDERegister.ir7, (byte)0xEC);//'Identify Device'

        // Requests exactly one 512-byte sector. DRQ must therefore appear before the transfer, and
        // the final check does not require it.
        ATAResultWithData result = ProcessATACommand(regs, null, DataDirection.ddIn, timeout, 512);
        ATAResult res = result.Result();

        // ERR and hang-up mean no drive answered, while RDY or DRQ timeouts mean it did not
        // respond in time. The status is read again on both paths.
        if ((res == ATAResult.ataERR) || (res == ATAResult.ataHangUp)) {
            ReadStatusImmediate(location);//Clear ERR flag
            status = ATAIdentifyStatus.idsNotDetected;
        } else if ((res == ATAResult.ataRDYTimeout) || (res == ATAResult.ataDRQTimeout)) {
            ReadStatusImmediate(location);//Clear ERR flag
            status = ATAIdentifyStatus.idsTimeout;
        } else if (res == ATAResult.ataUserAborted) {
            status = ATAIdentifyStatus.idsAborted;
        }

        // Data is returned even on failure, so callers should act on the status first.
        return new ATAIdentifyStatusWithData(status, result.Data());
    }

    @Override
    public ATAStatus ReadStatus(ATADeviceLocation location)
    {
        // If the device does not become ready, reset the channel and wait once more before reading the status.
        if (WaitRDY(location, DEFAULT_TIMEOUT) == ATAResult.ataRDYTimeout) {
            // The reset is channel-wide, and the result of the second wait is ignored, so a status
            // is always returned.
            Reset();
            WaitRDY(location, DEFAULT_TIMEOUT);
        }
        return ReadStatusImmediate(location);
    }

    public ATAStatus ReadStatusReg7()
    {
        // Reads the regular status register, unlike ReadStatusImmediate. Error is read as well
        // even when ERR is clear.
        byte Status = ReadB(IDERegister.ir7);
        byte Error = ReadB(IDERegister.ir1);

        __LastStatus = Status;
        __LastError |= Error;
        __LastRealError = Error;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();

        return ATAStatus.Create(Status, Error);
    }

    /*
     * Read status register without check
     */
    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        // Uses the AltStatus register
        byte Status = ReadB(IDERegister.irAlt);
        // Same bookkeeping as ReadStatusReg7, so both kinds of read feed the monitor cache.
        byte Error = ReadB(IDERegister.ir1);

        __LastStatus = Status;
        __LastError |= Error;
        __LastRealError = Error;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();

        return ATAStatus.Create(Status, Error);
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs,
                                               byte[] data,
                                               DataDirection direction,
                                               int timeout,
                                               int dataSize)
    {
        if (regs == null)
            throw new IllegalArgumentException("regs");

        if (direction == null)
            throw new IllegalArgumentException("direction");

        // Output needs a buffer, and any buffer must hold at least dataSize bytes, because sectors
        // are copied out of it by offset.
        if (direction.equals(DataDirection.ddOut) && (data == null))
            throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && data == null");

        if ((data != null) && (data.length < dataSize))
            throw new IllegalArgumentException("data.length < transferSize");

        // A blocked command returns ataERR before the lock is taken or any register is touched.
        if (IsWriteProtectionBlock(regs, direction)) {
            return new ATAResultWithData(ATAResult.ataERR, 0L);
        }

        // The lock is held from register setup through the last sector, so no other command on
        // this channel can interleave.
        synchronized (CommandLock()) {
            short RegMask = regs.GetRegMask();
            // Device select is written first. Reading ir6 back gives the device actually selected,
            // even when the caller left ir6 out of the mask.
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir6);
            byte Reg6 = ReadB(IDERegister.ir6);

            ATADeviceLocation location = GetLocationBySelectionCode(Reg6);

            ATAStatus status = ReadStatusReg7();

            // The device must be idle, ready and report DSC before the command is written.
            // Otherwise nothing more is written.
            if (status.Busy || !status.Ready || !status.Drsc)
                return new ATAResultWithData(ATAResult.ataERR, 0L);

            // The control register goes out before the parameter registers.
            WriteByteIfNecessary(RegMask, regs, IDERegister.irAlt);

            WriteByteIfNecessary(RegMask, regs, IDERegister.ir1);
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir2);
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir3);
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir4);
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir5);

            // The command register is written last, because writing it starts execution, so every
            // parameter must already be in place.
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir7);

            status = ReadStatusReg7();//Read Status after writing command
            if (!status.IsValid())
                return new ATAResultWithData(ATAResult.ataERR, 0L);

            byte[] oneSectorBuf;
            int totalByteTransferred = 0;
            int currentByteTransferred;
            ByteArrayList sinData = new ByteArrayList(dataSize, false);

            // With dataSize 0 no DRQ is required. Otherwise DRQ must be set before the first
            // sector.
            ATAResult result = RunAfterCommandChecks(location, timeout, totalByteTransferred != dataSize);
            if (!result.equals(ATAResult.ataOk))
                return new ATAResultWithData(result, 0L);

            // A no-data command finishes with ataOk once RDY is seen and ERR is clear.
            if (direction.equals(DataDirection.ddNone))//non-data command
                return new ATAResultWithData(ATAResult.ataOk, 0L);

            final int __SECTOR_SIZE = 512;
            oneSectorBuf = new byte[__SECTOR_SIZE];
            // Worked case with dataSize 1024: the first pass reaches 512, and the check then
            // requires DRQ for the next sector. The second pass reaches 1024, and the check then
            // requires only RDY and no ERR.
            while (totalByteTransferred < dataSize)
            {
                int currentByteSize = dataSize - totalByteTransferred;
                currentByteSize = Math.min(__SECTOR_SIZE, currentByteSize);

                if (direction.equals(DataDirection.ddOut)) {
                    // Copies only the bytes still owed into the reused buffer, but
                    // WriteSectorDirect always sends the full 512.
                    System.arraycopy(data, totalByteTransferred, oneSectorBuf, 0, currentByteSize);
                    currentByteTransferred = WriteSectorDirect(oneSectorBuf);
                } else if (direction.equals(DataDirection.ddIn)) {
                    ATAResultWithData readRes = ReadSectorDirect();
                    // The sector helpers report the byte count through the result's Time() field.
                    currentByteTransferred = (int)readRes.Time();
                    sinData.Add(readRes.Data());
                } else {
                    throw new UnsupportedOperationException(direction.toString());
                }
                totalByteTransferred += currentByteTransferred;

                // Any failure stops the loop, and the partial byte count and data are still
                // returned with that result.
                result = RunAfterCommandChecks(location, timeout, totalByteTransferred != dataSize);
                if (!result.equals(ATAResult.ataOk))
                    break;

            }

            ATAResultWithData comRes;
            if (direction.equals(DataDirection.ddIn))
                comRes = new ATAResultWithData(result, totalByteTransferred, sinData.ToArray());
            else
                comRes = new ATAResultWithData(result, totalByteTransferred);

            return comRes;
        }
    }

    @Override
    public ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi, byte[] data, DataDirection direction, int timeout, int dataSize)
    {
        // Java monitors are reentrant, so the nested ProcessATACommand calls can take the same
        // lock. Holding it across both passes stops another command from slipping between them.
        synchronized (CommandLock()) {
            // Without a high-order set this is an ordinary 28-bit command.
            if (regsHi == null)
                return ProcessATACommand(regsLo, data, direction, timeout, dataSize);

            // The 48-bit scheme loads each address register twice, high-order bytes first. So
            // regsHi goes out as a no-data pass, and regsLo, which carries the command, goes after
            // it.
            ATAResultWithData ataRes = ProcessATACommand(regsHi, data, DataDirection.ddNone, timeout, 0);
            if (!ataRes.IsOK())
                return ataRes;

            // Always waits on the master, whichever device regsHi selected. On a timeout, the
            // timeout value is placed in the result's second field.
            ATAResult waitRes = WaitRDY(ATADeviceLocation.dlMaster, timeout);
            if (waitRes != ATAResult.ataOk)
                return new ATAResultWithData(waitRes, timeout);

            return ProcessATACommand(regsLo, data, direction, timeout, dataSize);
        }
    }

    /**
     * Processes a command whose data size is not known in advance;
     * sectors are transferred while the device keeps DRQ set.
     */
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs,
                                               byte[] data,
                                               DataDirection direction,
                                               int timeout)
    {
        if (regs == null)
            throw new IllegalArgumentException("regs");

        if (direction == null)
            throw new IllegalArgumentException("direction");

        if (direction.equals(DataDirection.ddOut) && (data == null))
            throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && data == null");

        // Same setup order and checks as ProcessATACommand. Only the transfer loop differs.
        if (IsWriteProtectionBlock(regs, direction)) {
            return new ATAResultWithData(ATAResult.ataERR, 0L);
        }

        synchronized (CommandLock()) {
            short RegMask = regs.GetRegMask();
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir6);
            byte Reg6 = ReadB(IDERegister.ir6);

            ATADeviceLocation location = GetLocationBySelectionCode(Reg6);

            ATAStatus status = ReadStatusReg7();

            if (status.Busy || !status.Ready || !status.Drsc)
                return new ATAResultWithData(ATAResult.ataERR, 0L);

            WriteByteIfNecessary(RegMask, regs, IDERegister.irAlt);

            WriteByteIfNecessary(RegMask, regs, IDERegister.ir1);
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir2);
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir3);
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir4);
            WriteByteIfNecessary(RegMask, regs, IDERegister.ir5);

            WriteByteIfNecessary(RegMask, regs, IDERegister.ir7);

            status = ReadStatusReg7();//Read Status after writing command
            if (!status.IsValid())
                return new ATAResultWithData(ATAResult.ataERR, 0L);

            byte[] oneSectorBuf;
            int totalByteTransferred = 0;
            int currentByteTransferred;
            ByteArrayList sinData = new ByteArrayList(false);

            // DRQ is never demanded, because the loop itself decides from DRQ whether more sectors
            // follow.
            ATAResult result = RunAfterCommandChecks(location, timeout, false);
            if (!result.equals(ATAResult.ataOk))
                return new ATAResultWithData(result, 0L);

            if (direction.equals(DataDirection.ddNone))//non-data command
                return new ATAResultWithData(ATAResult.ataOk, 0L);

            final int __SECTOR_SIZE = 512;
            oneSectorBuf = new byte[__SECTOR_SIZE];
            // Each pass reads the status register again. The transfer ends as soon as the device
            // drops DRQ, so the total is whatever the device asked for.
            while (ReadStatusReg7().Dreq) {
                if (direction.equals(DataDirection.ddOut)) {
                    // Each pass copies a full sector from the caller's buffer, so for output it
                    // must be large enough for every sector the device requests.
                    System.arraycopy(data, totalByteTransferred, oneSectorBuf, 0, __SECTOR_SIZE);
                    currentByteTransferred = WriteSectorDirect(oneSectorBuf);
                } else if (direction.equals(DataDirection.ddIn)) {
                    ATAResultWithData readRes = ReadSectorDirect();
                    currentByteTransferred = (int)readRes.Time();
                    sinData.Add(readRes.Data());
                }  else {
                    throw new UnsupportedOperationException(direction.toString());
                }
                totalByteTransferred += currentByteTransferred;

                result = RunAfterCommandChecks(location, timeout, false);
                if (!result.equals(ATAResult.ataOk))
                    break;

            }

            ATAResultWithData comRes;

            if (direction.equals(DataDirection.ddIn))
                comRes = new ATAResultWithData(result, totalByteTransferred, sinData.ToArray());
            else
                comRes = new ATAResultWithData(result, 0L, totalByteTransferred);

            return comRes;
        }
    }

    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        long currTime = System.currentTimeMillis();
        // Measured from the last status read of any kind, so error bits are reset only after more
        // than 300 ms without a read. For example, reads at 0, 100 and 200 ms keep ORing errors
        // together, and a read at 600 ms resets __LastError to the latest error byte.
        boolean intervalElapsed = currTime - __LastMonitorStatusUpdateTime > GET_STATUS_MONITOR_INTERVAL;
        ATAStatus current = ReadStatusImmediate(location);
        if (intervalElapsed) {
            __LastMonitorStatusUpdateTime = currTime;
            __LastStatus = current.StatusByte();
            __LastError = __LastRealError;
        }

        // Returns the current status byte with the accumulated error bits, so a brief error stays
        // visible to the monitor.
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    public void Reset()
    {
        synchronized (CommandLock()) {
            // Setting bit 2 of the ATA device control register (SRST) soft-resets both devices on
            // the channel. Clearing it again after 100 ms releases the reset, and the device then
            // gets another 50 ms.
            WriteB(IDERegister.irAlt, (byte) 0x04);
            Helper.ThreadSleep(100);
            WriteB(IDERegister.irAlt, (byte) 0x00);
            Helper.ThreadSleep(50);
        }
    }

    @Override
    public void Reset(ATADeviceLocation location)
    {
        Reset();
        // After the channel-wide reset, the requested device is selected again.
        byte dsCode = GetDeviceSelectionCode(location);
        WriteB(IDERegister.ir6, dsCode);
    }

    @Override
    public void InitChannel(ATADeviceLocation location)
    {
        byte dsCode = GetDeviceSelectionCode(location);
        WriteB(IDERegister.ir6, dsCode);
        // Bit 1 of the device control register (nIEN) masks device interrupts. This class polls
        // the status instead.
        WriteB(IDERegister.irAlt, (byte) 0x02);
    }

    @Override
    public ATAResultWithData ReadSectorDirect()
    {
        final int __SECTOR_SIZE = 512;
        final int __BYTES_PER_WORD = 2;
        short oneDataWord;
        byte[] byteData = new byte[__SECTOR_SIZE];
        // Reads 256 words. Each word is split low byte first, so 0x1234 is stored as 0x34 and then
        // 0x12.
        for (int by = 0; by < __SECTOR_SIZE; by += __BYTES_PER_WORD) {
            oneDataWord = ReadW(IDERegister.ir0, ATADeviceLocation.dlMaster);
            byteData[by] = (byte)(0x00FF & oneDataWord);
            byteData[by + 1] = (byte)(0x00FF & (oneDataWord >> 8));
        }

        // Always reports ataOk with 512 bytes, because a word read gives no error signal here.
        ATAResultWithData res = new ATAResultWithData(ATAResult.ataOk, __SECTOR_SIZE, byteData);
        return res;
    }

    @Override
    public int WriteSectorDirect(byte[] data)
    {
        final int __SECTOR_SIZE = 512;
        final int __BYTES_PER_WORD = 2;
        short oneDataWord;
        byte[] oneWordBuf;
        // data must hold at least 512 bytes. Each byte pair is packed by Helper.ConvertToShort and
        // written as one word.
        for (int by = 0; by < __SECTOR_SIZE; by += __BYTES_PER_WORD) {
            oneWordBuf = new byte[2];
            oneWordBuf[0] = data[by];
            oneWordBuf[1] = data[by+1];
            oneDataWord = Helper.ConvertToShort(oneWordBuf);
            WriteW(IDERegister.ir0, oneDataWord);
        }
        return __SECTOR_SIZE;
    }

    public ATAResult SetFeature(ATADeviceLocation location, byte feature, byte subCommand)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        // No LBA bit is set here, unlike IdentifyDevice.
        ATARegisters regs = new ATARegisters();
        byte dsCode = GetDeviceSelectionCode(location);
        regs.Set(IDERegister.ir6, dsCode);//Drive selection
        regs.Set(IDERegister.ir2, subCommand);//Sub command
        regs.Set(IDERegister.ir1, feature);//Feature
        regs.Set(IDERegister.ir7, (byte) 0xEF);//'Set device feature'

        // A no-data command with a fixed 5-second timeout, so it also passes through the
        // write-protection filter.
        ATAResultWithData res = ProcessATACommand(regs, null, DataDirection.ddNone, 5000, 0);

        return res.Result();
    }

    public void HardReset()
    {
        Reset();
    }

    @Override
    public boolean IsDeviceAttached()
    {
        // Judged by the last status values read from the channel
        ATAStatus status = ATAStatus.Create(__LastStatus, __LastError);
        // Reads no hardware. It judges the status and error bytes from the last status read,
        // whichever method made it.
        return status.IsValid();
    }

    public void SpinUp(ATADeviceLocation dl)
    {
        // Goes through SetFeature with feature 0x07 and subcommand zero. The result is not passed
        // on.
        SetFeature(dl, (byte)0x07, (byte)0x00);
    }

}
