package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATARegisters;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.DataDirection;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIResultBase;
import DalmeTix.System.X11SDVRecognizer;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public abstract class USBDevice extends ATAPassThroughDisk implements ISmartSupportedDevice
{
    /**
     * 256 * 512 = 128K per block
     */
    public static final int MAX_512_SECTORS_PER_IO = 256;

    /**
     * Maximum number of bytes transferred by a single command
     */
    public static final int MAX_TRANSFER_SIZE_PER_IO = MAX_512_SECTORS_PER_IO * 512;

    @SuppressWarnings("SpellCheckingInspection")
    private static final String PATH_TO_LOGICAL_SECTOR_SIZE = "%s/block/sd%s/queue/logical_block_size";

    protected final int __LogicalSectorSize;

    protected final int __MaxSectorCountPerIO;

    private long __LastOperationTime = 0;

    private BridgeType __BridgeType;
    private boolean __HasSat16Support = false;

    public USBDevice(ATAChannel channel, String deviceLetters, int linuxDeviceId)
    {
        this(channel, deviceLetters, linuxDeviceId, BridgeType.Unknown);
    }

    public USBDevice(ATAChannel channel, String deviceLetters, int linuxDeviceId, BridgeType bridgeType)
    {
        super(channel, deviceLetters, linuxDeviceId);
        // Runs after super() because the sysfs path needs Channel() and __DeviceLetters from the
        // base class.
        this.__LogicalSectorSize = this.GetSectorSizeFromSysFs();
        // Derived once from the sysfs sector size so every command stays within
        // MAX_TRANSFER_SIZE_PER_IO, e.g. 131072 / 512 = 256 sectors per command, and 131072 / 4096
        // = 32.
        this.__MaxSectorCountPerIO = MAX_TRANSFER_SIZE_PER_IO / this.__LogicalSectorSize;
        this.__BridgeType = bridgeType;
    }

    /**
     * Gets the logical sector size
     * Returns 512 if this method is not possible or does not succeed
     *
     * @return The sector size of the disk
     */
    private int GetSectorSizeFromSysFs()
    {
        // Any failure falls back to 512 after logging, including unreadable or non-numeric file
        // contents.
        try
        {
            String scsiDevPath = X11SDVRecognizer.ScsiUSBDevicePath(this.Channel());
            // The device letters are appended after "sd", e.g. letters "b" give
            // "<scsiDevPath>/block/sdb/queue/logical_block_size".
            File fileWithSectorSize = new File(String.format(PATH_TO_LOGICAL_SECTOR_SIZE, scsiDevPath, this.__DeviceLetters));
            if (!fileWithSectorSize.exists())
//              File does not exist; just use 512 as sector size
                return 512;
            String sectorSizeAsString = Helper.ReadTextFile(fileWithSectorSize).trim();

            if (sectorSizeAsString.equals(""))
//              Empty file; just use 512 as sector size
                return 512;
            return Integer.parseInt(sectorSizeAsString);
        }
        catch (Throwable ex)
        {
            AtolaLogger.WriteError(ex);

            return 512;
        }
    }

    /**
     * Scsi Read Capasity 10
     * Reads the 4 byte LBA value, returned in big-endian order, into the number result
     *
     * @return A {@link ATAResultWithData} reflecting the command result.
     */
    private ATAResultWithData ScsiReadCapasity10()
    {
        int allocationLength = 8;
        byte[] cdb = new byte[10];
        cdb[0] = (byte) 0x25;  // OpCode ReadCapacity10
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);

        if (result.OK())
        {
            byte[] lbaBytes = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), lbaBytes);

            // Each byte is masked and widened to long before shifting, so a high byte such as 0xFF
            // is not sign-extended. Bytes 00 01 00 00 give 65536. Bytes 4..7 of the reply are not
            // used.
            long LBA = ((long) (lbaBytes[0] & 0xFF)) << 24 |
                    ((long) (lbaBytes[1] & 0xFF)) << 16 |
                    ((long) (lbaBytes[2] & 0xFF)) << 8 |
                    (lbaBytes[3] & 0xFF);
            result.SetNumberResult(LBA);
        }

        return Helper.ConvertToATAResultWithMillitime(result);
    }

    /**
     * Scsi Read Capasity 16
     * Reads the 8 byte LBA value, returned in big-endian order, into the number result
     *
     * @return A {@link ATAResultWithData} reflecting the command result.
     */
    private ATAResultWithData ScsiReadCapasity16()
    {
        int allocationLength = 8;
        byte[] cdb = new byte[16];
        cdb[0] = (byte) 0x9E; // Service action In 16
        cdb[1] = 0x10;  // Service Action (ReadCapasity16)
        // Byte 13 holds the low byte of the allocation length, which matches the 8 bytes requested
        // below.
        cdb[13] = (byte) allocationLength;

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);

        if (result.OK())
        {
            byte[] lbaBytes = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), lbaBytes);
            // The 8 reply bytes are read as one big-endian 64-bit value. Bytes 00 00 00 01 00 00
            // 00 00 give 4294967296.
            long LBA = (((long) (lbaBytes[0] & 0xFF)) << 56) |
                    (((long) (lbaBytes[1] & 0xFF)) << 48) |
                    (((long) (lbaBytes[2] & 0xFF)) << 40) |
                    (((long) (lbaBytes[3] & 0xFF)) << 32) |
                    ((long) (lbaBytes[4] & 0xFF)) << 24 |
                    ((long) (lbaBytes[5] & 0xFF)) << 16 |
                    ((long) (lbaBytes[6] & 0xFF)) << 8 |
                    (long) (lbaBytes[7] & 0xFF);
            result.SetNumberResult(LBA);
        }

        return Helper.ConvertToATAResultWithMillitime(result);
    }

    /**
     * Will be executed if a command execution failed
     *
     * @param result The result in which the failed command was returned.
     */
    public void OnFailedCommand(Result result)
    {
    }

    /**
     * Returns the known sector count, or queries the capacity via SCSI Read Capacity 10 or 16.
     *
     * @return A {@link ATAResultWithData} holding the address as number result.
     */
    private ATAResultWithData ReadNativeMaxAddress(boolean isLBA48)
    {
        Result res = new Result(true);
        long sectorCount = this.SectorCount();
        // A known sector count is returned without sending any command to the device.
        if (sectorCount > 0)
            return Helper.ConvertToATAResultWithMillitime(res.SetNumberResult(sectorCount));

        return isLBA48 ? ScsiReadCapasity16() : ScsiReadCapasity10();
    }

    /**
     * Uses DoReadWithResult method to perform a read-verify.
     *
     * @param LBA         first sector.
     * @param sectorCount Number of sectors.
     * @param timeout     Timeout in ms.
     * @return A {@link ATAResultWithData} reflecting the read-verify
     * command execution result.
     */
    private ATAResultWithData ReadVerifyInternal(long LBA, short sectorCount, int timeout)
    {
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(this.__Channel, LBA, sectorCount, true);
        if (!badEmulatorResult.IsOK())
            return badEmulatorResult;
        // Reads into the channel's copy buffer only to get a status. The data is discarded.
        Result res = DoReadWithResult(this.SCSIChannel().CopyBuffer().Buffer(), LBA, sectorCount, timeout);
        ATAResult ataRes = ATAResult.ataOk;
        // Abort is checked before timeout, and timeout before error, so a result with several
        // flags set maps to the first of these that matches.
        if (res.Aborted())
            ataRes = ATAResult.ataUserAborted;
        else if (res.Timeout())
            ataRes = ATAResult.ataRDYTimeout;
        else if (res.Error())
            ataRes = ATAResult.ataERR;
        ATAResultWithData ataResWithData = new ATAResultWithData(ataRes, res.ElapsedTime(TimeUnit.NANOSECONDS));
        return ataResWithData;
    }

    /**
     * @return A {@link SCSIResultNativelyAnalyzed} reflecting the SCSI command execution result when
     * the data buffer cannot be retrieved or allocated.
     */
    @Override
    protected SCSIResultBase CreateNativeBufferErrorResult(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout)
    {
        return SCSIResultNativelyAnalyzed.OpenDeviceError(this, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
    }

    /**
     * Reads data from the disk.
     * When a success, the data is written to the passed memory buffer.
     * This method is called by {@link #DoReadSectors}.
     *
     * @param buffer       The buffer in which to write the read data.
     * @param LBA          The startsector.
     * @param LBCount      The number of sectors to read.
     * @param timeout      The maximum operation time in ms.
     * @return The {@link Result} reflecting the read command execution result.
     */
    protected Result DoReadWithResult(ByteBuffer buffer, long LBA, int LBCount, int timeout)
    {
        /**
         * Check Darth Vader status in destruction mode; if an I/O error is faked, we simply return it here.
         */
        Result darthVaderResult = DarthVader.GetDestructionStatus(this.Channel(), LBA, LBCount, true);
        // A faked destruction-mode error marks the channel status as error and returns before any
        // I/O.
        if (darthVaderResult.IsNotOK())
        {
            this.Channel().CurrentATAStatus().SetError(true);
            return darthVaderResult;
        }
        Result result = new Result(DiskResult.Error);
        // We issue read commands of at most __MaxSectorCountPerIO sectors until LBCount is reached.
        int offset = 0;
        int sectorsCount = Math.min(LBCount, this.__MaxSectorCountPerIO);
        int sectorsRead = 0;
        long lastOperationTime = 0;
        // Splits the request into commands of at most __MaxSectorCountPerIO sectors. With 512-byte
        // sectors and LBCount 600 this gives 256, 256 and 88 sectors at byte offsets 0, 131072 and
        // 262144. With LBCount 0 the loop never runs and the initial Error result is returned.
        while (sectorsRead < LBCount)
        {
            byte[] cdb = this.CreateCommandBlockForReading(LBA + sectorsRead, sectorsCount);

            int transferSize = sectorsCount * this.SectorSize();
            /**
             * Check the destruction mode again for this block; a faked error replaces the command result.
             */
            darthVaderResult = DarthVader.GetDestructionStatus(this.Channel(), LBA, LBCount, false);
            result = darthVaderResult.OK() ? this.ExecuteCommand(cdb, DataDirection.ddIn, buffer, transferSize, offset, timeout) : darthVaderResult;
            lastOperationTime += result.OperationTime();

            // The abort flag is checked after each command and then cleared. This path returns
            // without updating __LastOperationTime.
            if (this.IsAborted())
            {
                this.CancelAbortCurrentOperation();
                return new Result(DiskResult.Aborted);
            }

            // Stops at the first failing block. Sectors already read stay in the buffer, and the
            // time spent so far is still recorded.
            if (result.IsNotOK())
            {
                this.__LastOperationTime = lastOperationTime;
                this.OnFailedCommand(result);
                return result;
            }

            sectorsRead += sectorsCount;
            offset += transferSize;
            int sectorsLeft = LBCount - sectorsRead;
            // The chunk only ever shrinks to the exact remainder, so sectorsRead reaches LBCount
            // without overshooting.
            if (sectorsLeft < this.__MaxSectorCountPerIO) sectorsCount = sectorsLeft;
        }

        this.__LastOperationTime = lastOperationTime;
        // The summed per-command operation times are recorded as microseconds.
        result.SetElapsedTime(lastOperationTime, TimeUnit.MICROSECONDS);
        return result;
    }

    /**
     * Callers should implement this method to create a command block for reading from the disk.
     * The command block should register the LBA and the LBCount.
     *
     * @param LBA         The start LBA on the disk.
     * @param sectorCount The number of sectors to read.
     */
    protected abstract byte[] CreateCommandBlockForReading(long LBA, int sectorCount);

    /**
     * Callers should implement this method to create a command block for writing data to the disk.
     * The command block should register the LBA, and the number of sectors to write.
     *
     * @param LBA         The start LBA on the disk.
     * @param sectorCount The number of sectors to write.
     */
    protected abstract byte[] CreateCommandBlockForWriting(long LBA, int sectorCount);

    @Override
    public int SectorSize()
    {
        return this.__LogicalSectorSize;
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)

    {
        Result result = this.DoReadWithResult(buffer, LBA, LBCount, timeout);
        // A timeout maps to 0x10000. Any other failure returns the channel status byte, whose
        // error flag ExecuteCommand has just set.
        if (result.IsNotOK())
            return result.DiskResult() == DiskResult.Timeout ? 0x10000 : (int) this.Channel().CurrentATAStatus().StatusByte();
        // Success always returns 80, independent of the status byte.
        return 80;
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        // We issue the write command in blocs of __MaxSectorCountPerIO sectors, until LBCount is reached
        int offset = 0;
        int sectorsCount = Math.min(LBCount, this.__MaxSectorCountPerIO);
        int sectorsWritten = 0;
        long lastOperationTime = 0;
        // Uses the same chunking as DoReadWithResult, with a fixed 20000 ms timeout per command
        // and no abort check. Returns 1 at the first failing block and 0 otherwise, including when
        // LBCount is 0.
        while (sectorsWritten < LBCount)
        {
            byte[] cdb = this.CreateCommandBlockForWriting(LBA + sectorsWritten, sectorsCount);
            int transferSize = sectorsCount * this.SectorSize();
            /**
             * Check the destruction mode for this block; a faked error replaces the command result.
             */
            Result darthVaderResult = DarthVader.GetDestructionStatus(this.Channel(), LBA, LBCount, false);
            Result result = darthVaderResult.OK() ? this.ExecuteCommand(cdb, DataDirection.ddOut, buffer, transferSize, offset, 20000) : darthVaderResult;
            lastOperationTime += result.OperationTime();
            if (result.IsNotOK())
            {
                this.__LastOperationTime = lastOperationTime;
                this.OnFailedCommand(result);
                return 1;
            }

            sectorsWritten += sectorsCount;
            offset += transferSize;
            int sectorsLeft = LBCount - sectorsWritten;
            if (sectorsLeft < this.__MaxSectorCountPerIO) sectorsCount = sectorsLeft;
        }

        this.__LastOperationTime = lastOperationTime;
        return 0;
    }

    public boolean IsRemovableDrive() throws SCSIDeviceException
    {
        // Inquiry is only issued when no inquiry data is cached yet.
        if ((this.__InquiryData == null || this.__InquiryData.length == 0) && ScsiInquiry().IsNotOK())
        {
            throw new SCSIDeviceException("Initialization error: ScsiInquiry");
        }

        // This is the RMB bit, bit 7 of byte 1 of the standard inquiry data.
        return ((this.__InquiryData[1] >> 7) & 1) == 1;
    }

    @Override
    public USBChannel Channel()
    {
        return (USBChannel) super.Channel();
    }

    @Override
    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int offset, int timeout)
    {
        // The busy flag brackets the command so HardAbortOperation can tell whether a reset is
        // needed. The error flag always mirrors the latest command.
        this.Channel().CurrentATAStatus().SetBusy(true);
        Result res = super.ExecuteCommand(cdb, dataDirection, buffer, dataBufferSize, offset, timeout);
        this.Channel().CurrentATAStatus().SetBusy(false);

        this.Channel().CurrentATAStatus().SetError(res.IsNotOK());
        return res;
    }

    @Override
    public void Uninstall()
    {
        // The device is stopped before the base class uninstalls it.
        this.Stop();
        super.Uninstall();
    }

    @Override
    protected SCSIResultBase RunNativeExecuteCmd(int deviceId, byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int offset, int timeout)
    {

        int dataTransferFlag = DataDirectionToFlag(dataDirection);

        int result = DalmeTix.SCSI.Native.ExecuteCommand(deviceId, cdb, cdb.length, dataTransferFlag, dataBuffer, dataBufferSize, offset, timeout);
        return new SCSIResultNativelyAnalyzed(result, this, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress()
    {
        return ReadNativeMaxAddress(false);
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        return ReadNativeMaxAddress(true);
    }

    @Override
    public boolean GetPowerOnChannel()
    {
        boolean res = this.Channel().DeviceConnected();
        return res;
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout)
    {
        ATAResultWithData res = super.ReadVerify(LBA, sectorCount, timeout);
        // The shadow registers are filled with the requested LBA and count after the base verify
        // has run.
        res.SetShadowRegisters(0, LBA, sectorCount, (byte) 0);
        return res;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout)
    {
        return this.ReadVerifyInternal(LBA, sectorCount, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout)
    {
        return this.ReadVerifyInternal(LBA, sectorCount, timeout);
    }

    /**
     * Identifies the attached USB device, choosing the bridge type by vendor and product id.
     */
    @Override
    public Result Identify()
    {
        // The vendor and product ids pick which bridge-specific identify to try.
        long idVendor = Channel().GetIdVendor();
        long idProduct = Channel().GetIdProduct();

        /**
         * Identify is blocked for the following devices
         */
        if (idVendor == 0x951L)
        {
            return Result.Error;
        }
        if (idVendor == 0x0789L && idProduct == 0xD9L)
        {
            return Result.Error;
        }

        // The vendor checks below are not exclusive. Vendor 0x04BB with product 0x122 runs the
        // Jmicron attempt and then the IoData one, and the last attempt decides res.
        Result res = Result.Error;
        // Use the bridge type known for the vendor / product

        if (idVendor == 0x152DL || (idVendor == 0x04BBL && idProduct == 0x122) || (idVendor == 0x04E8L && idProduct == 0x1F08) || (idVendor == 0x04E8L && idProduct == 0x6032))
        {
            res = this.IdentifyInternal(BridgeType.Jmicron);
        }

        if (idVendor == 0x1058L || idVendor == 0x174CL)
        {
            res = this.IdentifySat();
        }

        if (idVendor == 0x0BC2L)
        {
            // Only products with both bits of 0x5000 set use the plain Sat CDB. For example,
            // 0x5031 qualifies and 0x2031 does not; the latter tries SAT16 first.
            if ((idProduct & 0x5000) == 0x5000)
            {
                res = this.IdentifyInternal(BridgeType.Sat);
            }
            else
            {
                res = this.IdentifySat();
            }
        }

        if (idVendor == 0x0D49L)
        {
            res = this.IdentifyInternal(BridgeType.Sat);
        }

        if (idVendor == 0x04BBL)
        {
            res = this.IdentifyInternal(BridgeType.IoData);
        }

        if (idVendor == 0x04FCL || idVendor == 0x0930L || (idVendor == 0x03F0L && idProduct == 0x70L))
        {
            res = this.IdentifyInternal(BridgeType.Sunplus);
        }

        if (idVendor == 0x04B4L || idVendor == 0x125FL)
        {
            res = this.IdentifyInternal(BridgeType.Cypress);
        }

        /**
         * If it still has to be decided, try SAT; this is considered a last resort manner
         */
        if (res.IsNotOK())
        {
            res = this.IdentifySat();
        }

        // A zero or negative sector count reports Error even when identify itself succeeded.
        if (this.SectorCount() <= 0) return Result.Error;
        return res;
    }

    /**
     * Identify a disk using SAT with 16 byte CDB's
     *
     * @return a {@link Result} instance reflecting the command execution result.
     */
    private Result IdentifySat16()
    { // just use the 16 byte interface
        // On success the base identify is taken as evidence of a working 16-byte SAT interface.
        Result res = super.Identify();
        if (res.OK())
        {
            this.__BridgeType = BridgeType.Sat;
            this.__HasSat16Support = true;
        }

        return res;
    }

    private Result IdentifySat()
    {
        // SAT16 is tried first; the bridge-specific Sat CDB is the fallback.
        Result res = this.IdentifySat16();
        if (res.OK())
        {
            return res;
        }

        return this.IdentifyInternal(BridgeType.Sat);
    }

    private Result IdentifyInternal(BridgeType bridge)
    {
        byte[] cdb = USBBridgeHelper.CreateCommand(bridge, ATACommands.IdentifyDeviceCommand(), DataDirection.ddIn);
        // A null CDB means the bridge helper produced no command for this bridge type.
        if (cdb == null)
        {
            return Result.Error;
        }

        Result result = this.ExecuteCommand(cdb, DataDirection.ddIn, 512);
        if (result.IsNotOK())
        {
            // A single retry after 200 ms.
            Helper.ThreadSleep(200);
            result = this.ExecuteCommand(cdb, DataDirection.ddIn, 512);
        }

        if (result.OK())
        {
            this.__IdentifyData = new byte[512];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), this.__IdentifyData);

            // The bridge type is only recorded when identify succeeds, so a failed attempt leaves
            // the earlier value.
            this.__BridgeType = bridge;
        }

        return result;
    }

    public long LastOpeationTime()
    {
        return this.__LastOperationTime;
    }

    /**
     * Executes a channel reset, hence aborting any ongoing operation
     */
    public void HardAbortOperation()
    {
        // A reset is only issued while a command is in flight.
        if (this.IsBusy())
        {
            this.Channel().Reset(this.__Location);
        }
    }

    public BridgeType BridgeType()
    {
        return this.__BridgeType;
    }

    public boolean HasSat16Support()
    {
        return this.__HasSat16Support;
    }

    /**
     * Read SMART_READ_DATA command.
     *
     * @return The attribute data.
     */
    @Override
    public Result ReadSmartFeatureReadData()
    {
        ATARegisters regs = ATACommands.SmartReadDataCommand();
        // The CDB depends on the bridge type from the constructor or from the last successful
        // Identify. A null CDB returns Error.
        byte[] cdb = USBBridgeHelper.CreateCommand(this.__BridgeType, regs, DataDirection.ddIn);
        if (cdb == null)
        {
            return Result.Error;
        }

        return this.ExecuteCommand(cdb, DataDirection.ddIn, 512);
    }

    /**
     * Read SMART_READ_THRESHOLD command.
     *
     * @return The threshold data.
     */
    @Override
    public Result ReadSmartFeatureThreshold()
    {
        ATARegisters regs = ATACommands.SmartThresholdCommand();
        byte[] cdb = USBBridgeHelper.CreateCommand(this.__BridgeType, regs, DataDirection.ddIn);
        if (cdb == null)
        {
            return Result.Error;
        }

        return this.ExecuteCommand(cdb, DataDirection.ddIn, 512);
    }

    /**
     * Switch SMART monitoring
     *
     * @param switchSmart Supply 'true' to enable, 'false' to disable SMART monitoring
     * @return Information returned from the command execution.
     */
    @Override
    public Result SwitchSmart(boolean switchSmart)
    {
        ATARegisters regs = ATACommands.SwitchSmartCommand(switchSmart);
        byte[] cdb = USBBridgeHelper.CreateCommand(this.__BridgeType, regs, DataDirection.ddNone);
        if (cdb == null)
        {
            return Result.Error;
        }

        return this.ExecuteCommand(cdb);
    }

    /**
     * Read the temperature history via the SCT command transport.
     *
     * @return A {@link Result} instance reflecting the command execution result.
     */
    @Override
    public Result ReadSmartTemperatureHistory()
    {
        if (!this.SCTDataTableSupported())
        {
            return Result.Error;
        }

        //---------- write temperature read command
        ATARegisters issueRegisters = ATACommands.SmartIssueCommand(this.__Location);
        byte[] commandSct = ATACommands.SCTTemperatureReadCommand();
        byte[] cdb = USBBridgeHelper.CreateCommand(this.__BridgeType, issueRegisters, DataDirection.ddOut);

        ByteBuffer buffer = ByteBuffer.allocateDirect(512);
        buffer.put(commandSct);
        // clear() resets the position to 0 so all 512 bytes are sent: the SCT command followed by
        // zeros from allocateDirect.
        buffer.clear();

        // The SCT command sector must be written before the log read below returns the temperature
        // data.
        Result res = this.ExecuteCommand(cdb, DataDirection.ddOut, buffer, 512, 20000);
        if (res.IsNotOK())
        {
            return res;
        }

        //---------- read temperature data
        ByteBuffer resBuffer = ByteBuffer.allocateDirect(512);

        // The log sector is read into resBuffer.
        ATARegisters readRegisters = ATACommands.SmartReadLogCommand();
        byte[] cdbREAD = USBBridgeHelper.CreateCommand(this.__BridgeType, readRegisters, DataDirection.ddIn);
        res = this.ExecuteCommand(cdbREAD, DataDirection.ddIn, resBuffer, 512, 20000);
        return res;
    }
}
