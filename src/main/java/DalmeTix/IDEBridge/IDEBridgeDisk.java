/*
 * Drives an ATA disk that sits behind an IDE bridge channel. Sector reads take one of two routes:
 * a SCSI-style command block sent through the channel's bulk-only transport when DMA is requested,
 * the range fits 32-bit addressing and the disk is not an SSD, or otherwise a register-level
 * ReadSectors call. Writes support only the bulk route. Native-max, set-max, device configuration
 * overlay and SMART requests are built as ATARegisters sets and sent through the channel's
 * ProcessATACommand. All of them share the inherited __Channel, cast to IDEBridgeChannel, and
 * __Location, which picks master or slave in the device register and is also passed as the bulk
 * LUN.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.HDDChannel;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

public class IDEBridgeDisk extends ATADisk implements ISmartSupportedDevice {
    /**
     * Casts the inherited channel on every call, so a disk built on any other ATAChannel subclass
     * fails here with ClassCastException.
     */
    private IDEBridgeChannel IDEBridgeChannel()
    {
        return (IDEBridgeChannel)(__Channel);
    }

    private Result ProccesATACommandWithBytesResult(ATARegisters register, int resultBufferSize)
    {
            // Runs a data-in command with a fixed 20-second timeout into a fresh array, then
            // copies the returned data into a ByteBuffer of the same size; put overflows if Data()
            // is longer than resultBufferSize.
            byte[] buffer = new byte[resultBufferSize];
            ATAResultWithData internalResult = this.__Channel.ProcessATACommand(register, buffer, DataDirection.ddIn, 20000, resultBufferSize);

            Result result = new Result(Helper.ConvertToDiskResultWithData(internalResult), ByteBuffer.allocate(resultBufferSize).put(internalResult.Data()), resultBufferSize);
            return result.SetBytesResult();
    }


    public IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData)
    {
        super(channel, location, deviceId, identifyData);
    }


    /**
     * Package-private variant that only forwards the extra flag to the matching ATADisk
     * constructor.
     */
    IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData, boolean notUsedParameter)
    {
        super(channel, location, deviceId, identifyData, notUsedParameter);
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        // Returns a fixed nonzero value whatever the flags are; no handle is opened, and Close
        // below releases nothing.
        return 99999999;
    }

    @Override
    public void Close(int deviceId) {
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA,
            int LBCount, int timeout) {
           int okStatus = 0x50;
            IDEBridgeChannel channel = IDEBridgeChannel();

            // An aborted operation is reported as 1105 before any command reaches the device, the
            // same code the bulk path uses for bcAborted.
            if (IsAborted())
            {
                return 1105;
            }
            if (useDMA)
                if ((LBA + LBCount <= 0xFFFFFFFFL) && !IsSSD())
                {
                    // Bytes 2–5 hold the LBA big-endian and bytes 7–8 the block count, matching
                    // the SCSI READ(10) layout. LBA 0x12345678 gives bytes 12 34 56 78.
                    byte[] CBW = new byte[16];
                    CBW[0] = (byte)0x28;
                    CBW[1] = 0;
                    CBW[2] = (byte)(LBA >> 24);
                    CBW[3] = (byte)((LBA >> 16) & 0xFF);
                    CBW[4] = (byte)((LBA >> 8) & 0xFF);
                    CBW[5] = (byte)(LBA & 0xFF);
                    CBW[6] = 0;
                    CBW[7] = (byte)(LBCount >> 8);
                    CBW[8] = (byte)(LBCount  & 0xFF);
                    CBW[9] = 0;
                    // The emulator check covers the requested range; on failure the status is read
                    // back and a timeout (0x10051) or error (0x51) code is returned without
                    // sending the block.
                    Result badEmulatorResult = DarthVader.GetDestructionStatus(channel, LBA, LBCount, true);
                    if (badEmulatorResult.IsNotOK())
                    {
                        ReadStatusImmediate();
                        return (badEmulatorResult.Timeout()) ? 0x10051 : 0x51;
                    }
                    //The CBW holds only a 16-bit block count; LBCount is passed directly.
                    BotCommandResultWithData res = channel.RunBotCommand(true, CBW, (byte)0x80, (byte)__Location.ordinal(), LBCount * 512, 
                            10000, timeout, buffer, __Location);
                    // On a bulk error the ATA status and error bytes are packed into one int,
                    // error in the high byte: status 0x51 with error 0x04 returns 0x0451. An
                    // all-zero status falls back to plain 0x51.
                    if (res.Result() == BotCommandResult.bcError)
                    {
                        ATAStatus status = ReadStatusImmediate();
                        // GetPowerOnChannel itself can poll for up to two seconds; if power is
                        // still reported off, a further second passes before returning.
                        if (!GetPowerOnChannel())
                            Helper.ThreadSleep(1000);
                        return (status.AsInt() == 0) ? 0x51 : (status.StatusByte() | (status.ErrorByte() << 8));
                    }
                    else if (res.Result() == BotCommandResult.bcTimeout)
                        return 0x10051;
                    else if (res.Result() == BotCommandResult.bcAborted)
                        return 1105;
                    else
                        return okStatus;
                }
            // Register path, used when DMA is off or the bulk conditions fail. The sectors are
            // read into a byte array and then copied back over the caller's buffer.
            byte[] bytes = Helper.GetBytesFromByteBuffer(buffer);
            ATAResultWithData badEmulatorResult2 = DarthVader.GetDestructionATAStatus(channel, LBA, LBCount, true);
            ATAResultWithData result = (badEmulatorResult2.IsOK()) ? channel.ReadSectors(this, LBA, LBCount, bytes, timeout) : badEmulatorResult2;
            if (result.Result() == ATAResult.ataOk)
            {
                // Rewinds first because put writes at the current position. The put throws if
                // bytes or the buffer holds fewer than LBCount * 512 bytes.
                buffer.position(0);
                buffer.put(bytes, 0, LBCount * 512);
                return okStatus;
            }
            else if (result.Result() == ATAResult.ataRDYTimeout || result.Result() == ATAResult.ataDRQTimeout)
                return 0x10051;
            else
                return 0x51;
    }
    
    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
                IDEBridgeChannel channel = IDEBridgeChannel();
                int okStatus = 0x50;
                // Only the bulk path exists for writes. A range beyond 32-bit LBA, or an SSD,
                // falls through to 0x51 without any device access.
                if ((LBA + LBCount <= 0xFFFFFFFFL) && !IsSSD())
                {
                    // Same block layout as the read, with the WRITE(10) opcode. The direction byte
                    // passed below is 0x00 (host to device) instead of 0x80, and the data timeout
                    // is fixed at 40 seconds rather than taken from a parameter.
                    byte[] CBW = new byte[16];
                    CBW[0] = 0x2A;
                    CBW[1] = 0;
                    CBW[2] = (byte)(LBA >> 24);
                    CBW[3] = (byte)((LBA >> 16) & 0xFF);
                    CBW[4] = (byte)((LBA >> 8) & 0xFF);
                    CBW[5] = (byte)(LBA & 0xFF);
                    CBW[6] = 0;
                    CBW[7] = (byte)(LBCount >> 8);
                    CBW[8] = (byte)(LBCount & 0xFF);
                    CBW[9] = 0;
                    Result badEmulatorResult = DarthVader.GetDestructionStatus(channel, LBA, LBCount, true);
                    if (badEmulatorResult.IsNotOK())
                    {
                        ReadStatusImmediate();
                        return (badEmulatorResult.Timeout()) ? 0x10051 : 0x51;
                    }
                    //The CBW holds only a 16-bit block count; LBCount is passed directly.
                    BotCommandResultWithData res = channel.RunBotCommand(true, CBW, (byte)0x00, (byte)__Location.ordinal(), LBCount * 512, 
                            10000, 40000, buffer, __Location);
                    if (res.Result() == BotCommandResult.bcError)
                    {
                        ATAStatus status = ReadStatusImmediate();
                        // Unlike the read path, there is no fallback for an all-zero status, so a
                        // zero status and zero error byte here returns 0.
                        return status.StatusByte() | (status.ErrorByte() << 8);
                    }
                    else if (res.Result() == BotCommandResult.bcTimeout)
                        return 0x10051;
                    else if (res.Result() == BotCommandResult.bcAborted)
                        return 1105;
                    else
                        return okStatus;
                }
                return 0x51;
}



    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        // Stays 0 when the command fails, so the shadow registers then report address 0.
        long maxAddress = 0;

        ATAResultWithData result = FormRegisterAndReadAddress(true);
        if (result.Result() == ATAResult.ataOk)
        {
            //Low bytes are read with HOB cleared, high bytes with HOB set.
            byte alt = IDEBridgeChannel().ReadB(IDERegister.irAlt);
            // Reuses the control byte read just above and toggles only bit 7, so its other bits
            // are written back unchanged.
            IDEBridgeChannel().WriteB(IDERegister.irAlt, (byte) (alt & (~(byte)(0x80))));
            byte lba0 = IDEBridgeChannel().ReadB(IDERegister.ir3);
            byte lba1 = IDEBridgeChannel().ReadB(IDERegister.ir4);
            byte lba2 = IDEBridgeChannel().ReadB(IDERegister.ir5);
            IDEBridgeChannel().WriteB(IDERegister.irAlt, (byte) (alt | ((byte)0x80)));
            byte lba3 = IDEBridgeChannel().ReadB(IDERegister.ir3);
            byte lba4 = IDEBridgeChannel().ReadB(IDERegister.ir4);
            byte lba5 = IDEBridgeChannel().ReadB(IDERegister.ir5);
            maxAddress = LBA48FromBytes(lba0, lba1, lba2, lba3, lba4, lba5);
        }
        // Runs on both outcomes, so callers always see the shadow registers overwritten.
        result.SetShadowRegisters(0, maxAddress, 0, (byte) 0);
        return result;
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        long maxAddress = 0;

        ATAResultWithData result = FormRegisterAndReadAddress(false);
        if (result.Result() == ATAResult.ataOk)
        {
            byte lba0 = IDEBridgeChannel().ReadB(IDERegister.ir3);
            byte lba1 = IDEBridgeChannel().ReadB(IDERegister.ir4);
            byte lba2 = IDEBridgeChannel().ReadB(IDERegister.ir5);
            byte lba3 = IDEBridgeChannel().ReadB(IDERegister.ir6);
            
            maxAddress = LBA28FromBytes(lba0, lba1, lba2, lba3);
        }
        result.SetShadowRegisters(0, maxAddress, 0, (byte) 0);
        return result;
    }

        private ATAResultWithData FormRegisterAndReadAddress(boolean isLBA48)
        {
            ATARegisters regs = new ATARegisters();
            // Both device values use the LBA-mode select pattern, and bit 4 chooses the slave.
            // Opcode 0x27 is the 48-bit READ NATIVE MAX ADDRESS EXT and 0xF8 the 28-bit form.
            regs.Set(IDERegister.ir6, (Location() == ATADeviceLocation.dlMaster) ? 0xE0 : 0xF0);
            regs.Set(IDERegister.ir7, (isLBA48) ? (byte)0x27 : (byte)0xF8);
            return IDEBridgeChannel().ProcessATACommand(regs, null, DataDirection.ddNone, 20000, 0);
        }

        private final static long LBA48FromBytes(byte lba0, byte lba1, byte lba2, byte lba3, byte lba4, byte lba5)
        {
                // Masking each byte with 0xFF stops sign extension. For example, bytes AF 6D 70 74
                // 00 00 assemble to 0x74706DAF = 1953525167.
                return (lba0 & 0xFF) + (((long)(lba1 & 0xFF)) << 8) + (((long)(lba2 & 0xFF)) << 16) + (((long)(lba3 & 0xFF)) << 24)
                    + (((long)(lba4 & 0xFF)) << 32) + (((long)(lba5 & 0xFF)) << 40);
        }

        private final static long LBA28FromBytes(byte lba0, byte lba1, byte lba2, byte lba3)
        {
                // Only the low nibble of the device register belongs to the address. Bytes FF FF
                // FF EF give 0x0FFFFFFF = 268435455.
                return (lba0 & 0xFF) + ((lba1 & 0xFF) << 8) + ((lba2 & 0xFF) << 16) + ((lba3 & 0x0F) << 24);
        }

    @Override
    public String GetInformationId() {
            // Produces, for example, "IDE dlMaster" for a master disk.
            return "IDE " + __Location.name();
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        ATAResultWithData res = super.ReadVerify(LBA, sectorCount, timeout);
        // The verified LBA and count are written into the shadow registers whether or not the
        // verify succeeded.
        res.SetShadowRegisters(0, LBA, sectorCount, (byte)0);
        return res;
    }

    @Override
    public ATAResultWithData SetMaxAddress(long lba)
    {
            ATAResultWithData result;
            if (LBA48Supported())
            {
                    result = SetMaxAddressLBA48(lba);
            }
            else
            {
                    result = SetMaxAddressLBA28(lba);
            }

            return result;
    }

    private ATAResultWithData SetMaxAddressLBA48(long lba)
    {
            ATARegisters regHigh = new ATARegisters();
            ATARegisters regLow = new ATARegisters();

            // The native-max read is issued immediately before the set, as the ATA set-max
            // sequence expects, and its result is not checked.
            ReadNativeMaxAddressExt();

            HDDChannel.PutLBA48ToRegistersHi(regHigh, lba);

            HDDChannel.PutLBA48ToRegistersLo(regLow, lba);

            regLow.Set(IDERegister.ir2, 0x01);
            // The command byte 0x37 goes in the low set, which ProcessATACommand48 sends last.
            regLow.Set(IDERegister.ir7, (byte)0x37);

            return ProcessATACommand48(regLow, regHigh, null, DataDirection.ddNone, 20000, 0);
    }

    private ATAResultWithData SetMaxAddressLBA28(long lba)
    {
            ATARegisters regs = new ATARegisters();

            ReadNativeMaxAddress();

            HDDChannel.PutLBA28ToRegisters(regs, lba);

            regs.Set(IDERegister.ir2, 0x01);
            regs.Set(IDERegister.ir7, (byte)0xF9);

            return __Channel.ProcessATACommand(regs, null, DataDirection.ddNone, 20000, 0);
    }


    /**
     * The arguments are validated, yet both register writes below run with no data and a fixed
     * 20-second timeout. The high-order set goes first; if it succeeds, the method waits for ready
     * before sending the low-order set, which holds the command.
     */
    public ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi, byte[] data, DataDirection direction, int timeout, int transferSize)
    {
            Preconditions.checkNotNull(direction);
            Preconditions.checkArgument(timeout >= 0);
            Preconditions.checkArgument(transferSize >= 0);
            if (direction == DataDirection.ddOut)
            {
                    Preconditions.checkArgument(data != null);
                    Preconditions.checkArgument(transferSize > 0);
            }
            if (data != null)
            {
                    Preconditions.checkArgument(data.length >= transferSize);
            }

            ATAResultWithData resHight = IDEBridgeChannel().ProcessATACommand(regsHi, null, DataDirection.ddNone, 20000, 0);

            if (!resHight.IsOK())
            {
                    return resHight;
            }
            else
            {
                if (WaitRDY(20000) == ATAResult.ataERR)
                    return new ATAResultWithData(ATAResult.ataERR, timeout);
                else
                    return IDEBridgeChannel().ProcessATACommand(regsLo, null, DataDirection.ddNone, 20000, 0);
            }
    }

    @Override
    public Result ReadDeviceConfigurationOverlay() {
        ATARegisters reg = new ATARegisters();
        // Feature 0xC2 with command 0xB1 reads the 512-byte overlay, and 0xA0 or 0xB0 selects
        // master or slave.
        reg.Set(IDERegister.ir1, 0xC2);
        reg.Set(IDERegister.ir6, (Location() == ATADeviceLocation.dlMaster) ? 0xA0 : 0xB0);
        reg.Set(IDERegister.ir7, (byte)0xB1);
        return ProccesATACommandWithBytesResult(reg, 512);
    }


    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
    {
            ATAResultWithData result;

                Preconditions.checkNotNull(dco);

                // Puts the signature byte at 510, then sets byte 511 to the two's complement of
                // the sum of bytes 0–510, so all 512 bytes sum to 0 mod 256. For example, a
                // partial sum of 0x37 gives byte 511 = 0xC9. This modifies the caller's dco data
                // in place.
                dco.Data()[510] = (byte)0xA5;
                byte checksum = 0;
                for (int i = 0; i < 511; i++)
                    checksum += dco.Data()[i];
                dco.Data()[511] = (byte)(((byte)(~checksum)) + 1);

                ATARegisters reg = new ATARegisters();
                reg.Set(IDERegister.ir1, 0xC3);
                reg.Set(IDERegister.ir6, (Location() == ATADeviceLocation.dlMaster) ? 0xA0 : 0xB0);
                reg.Set(IDERegister.ir7, (byte)0xB1);
                result = __Channel.ProcessATACommand(reg, dco.Data(), DataDirection.ddOut, 20000, 512);

                return new Result(Helper.ConvertToDiskResultWithData(result));
    }

    @Override
    public Result SwitchSmart(boolean switchSmart)
    {

            ATAResultWithData result;

            ATARegisters reg = new ATARegisters();
            // SMART feature 0xD8 enables and 0xD9 disables. The 0x4F/0xC2 pair in the LBA mid and
            // high registers is the signature that SMART commands require.
            reg.Set(IDERegister.ir1, switchSmart ? 0xD8 : 0xD9);
            reg.Set(IDERegister.ir2, 0x00);
            reg.Set(IDERegister.ir3, 0x00);
            reg.Set(IDERegister.ir4, 0x4F);
            reg.Set(IDERegister.ir5, 0xC2);
            reg.Set(IDERegister.ir7, (byte)0xB0);

            result = __Channel.ProcessATACommand(reg, null, DataDirection.ddNone, 20000, 0);

            return new Result(Helper.ConvertToDiskResultWithData(result));
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay() {
            ATAResultWithData result;

        ATARegisters reg = new ATARegisters();
        // Feature 0xC0 restores the overlay to factory settings; no device select byte is set in
        // ir6.
        reg.Set(IDERegister.ir1, 0xC0);
        reg.Set(IDERegister.ir2, 0x00);
        reg.Set(IDERegister.ir3, 0x00);
        reg.Set(IDERegister.ir4, 0x00);
        reg.Set(IDERegister.ir5, 0x00);
        reg.Set(IDERegister.ir7, (byte)0xB1);

        result = __Channel.ProcessATACommand(reg, null, DataDirection.ddNone, 20000, 0);

        return new Result(Helper.ConvertToDiskResultWithData(result));
    }


    @Override
    public Result ReadSmartFeatureReadData() {
                ATARegisters reg = new ATARegisters();
                reg.Set(IDERegister.ir1, 0xD0);
                reg.Set(IDERegister.ir2, 0x00);
                reg.Set(IDERegister.ir3, 0x00);
                reg.Set(IDERegister.ir4, 0x4F);
                reg.Set(IDERegister.ir5, 0xC2);
                reg.Set(IDERegister.ir7, (byte)0xB0);

                // Returns the 512-byte SMART data page in the Result's byte buffer.
                return ProccesATACommandWithBytesResult(reg, 512);
    }



    @Override
    public Result ReadSmartFeatureThreshold() {
            ATARegisters reg = new ATARegisters();
            reg.Set(IDERegister.ir1, 0xD1);
            reg.Set(IDERegister.ir2, 0x00);
            reg.Set(IDERegister.ir3, 0x00);
            reg.Set(IDERegister.ir4, 0x4F);
            reg.Set(IDERegister.ir5, 0xC2);
            reg.Set(IDERegister.ir7, (byte)0xB0);

            // Same register pattern as the data read, but with feature 0xD1 for the threshold
            // page.
            return ProccesATACommandWithBytesResult(reg, 512);
    }


    @Override
    public Result ReadSmartTemperatureHistory() {
            if (!SCTDataTableSupported())
                    return Result.Error;

            ATAResultWithData result;

            // Two steps, in this order: an SCT temperature request is first written out through a
            // SMART log write, then the response page is read back. Any failure in the first step
            // returns Result.Error without reading.
            ATARegisters issueRegisters = ATACommands.SmartIssueCommand(__Location);
            byte[] commandSct = ATACommands.SCTTemperatureReadCommand();

            result = __Channel.ProcessATACommand(issueRegisters, commandSct, DataDirection.ddOut, 20000, 512);
            if (!result.IsOK())
                    return Result.Error;

            return ProccesATACommandWithBytesResult(ATACommands.SmartReadLogCommand(), 512);
    }
    
    @Override
    public boolean GetPowerOnChannel()
    {
        // Polls up to 20 times at 100 ms, so this waits at most about two seconds for a device to
        // attach before deferring to the superclass check.
        for (int i = 0; (!__Channel.IsDeviceAttached()) && (i < 20); i++)
            Helper.ThreadSleep(100);
        return super.GetPowerOnChannel();
    }
}
