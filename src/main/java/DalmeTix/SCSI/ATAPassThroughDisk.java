/*
 * Runs ATA commands against a disk reached through the SCSI layer by wrapping them in pass-through
 * command blocks built by SCSIChannel helpers and sending them with ExecuteCommand. Identify fills
 * the cached identify sector that LBA48Supported, SerialNumber, Model and FirmwareRevision parse;
 * these return false or empty strings while the cache is too short. Reads, writes and verifies
 * first ask DarthVader for a destruction status, and when that status is not OK they return it
 * without performing the device operation. SetMaxAddress picks the 48-bit or 28-bit form from the
 * cached LBA48 flag, and each form reads the native maximum first.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;
import Common.ATAStatusReturnDescriptor;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class ATAPassThroughDisk extends SCSIDisk
{
    
    public ATAPassThroughDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId)
    {
        super(channel, deviceLetters, linuxDeviceId);
        // Registers this instance as its own command factory with the base disk.
        super.SetCommandFactory(this);
    }
    
        /// <summary>
        /// Записывает сектора порциями через ATA pass-through, прерываясь при первой ошибке.
        /// Возвращает результат последней порции с суммарным временем выполнения.
        /// </summary>
        protected Result WritePassThrough(boolean LBA48Supported, ByteBuffer buffer, long LBA, int LBCount ,int timeout) {
            // For 512-byte sectors this gives 256 sectors per 48-bit chunk; for 4096-byte sectors
            // it gives 32.
            int MAX_LBA48_SECTOR_COUNT = 131072 / SectorSize();
            // If LBCount is zero or negative, the loop never runs and this initial Result.Error is
            // returned.
            Result res = Result.Error;            
            long startLBA = LBA;
            long totalTime = 0;            
            int totalCount = LBCount;
            int sectorsToWrite;
            while (totalCount > 0){            
                byte[] cdb;
                if (LBA48Supported){
                    sectorsToWrite = Math.min(totalCount, MAX_LBA48_SECTOR_COUNT);
                    // WRITE DMA EXT
                    cdb = SCSIChannel.Create48BitCommand((byte)0x35, DataDirection.ddOut, true, startLBA, sectorsToWrite);
                }
                else{
                    sectorsToWrite = Math.min(totalCount, 256);
                    // WRITE DMA
                    cdb = SCSIChannel.Create28BitCommand((byte)0xCA, DataDirection.ddOut, true, startLBA, sectorsToWrite);
                }
                // This is the chunk's offset in the caller's buffer; for example, writing 600
                // sectors of 512 bytes with LBA48 gives chunks of 256, 256 and 88 sectors at
                // offsets 0, 131072 and 262144.
                int bufferPos = (int)(startLBA - LBA) * this.SectorSize();
                // Moving the position and slicing gives a view that starts at the chunk without
                // copying, and the caller's buffer is left positioned at the last chunk's offset.
                buffer.position(bufferPos);
                ByteBuffer chunkBuffer = buffer.slice();
                // On every chunk the emulator is queried with the whole requested range, and a
                // non-OK answer replaces the device command for that chunk.
                Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, false);
                res =  badEmulatorResult.OK() ? ExecuteCommand(cdb, DataDirection.ddOut, chunkBuffer,sectorsToWrite*SectorSize(), timeout) : badEmulatorResult;
                // The loop stops at the first failing chunk before that chunk's time is added, so
                // the returned error carries only the time of the earlier successful chunks.
                if (res.Error()){
                    break;
                }    
                totalTime += res.ElapsedTime(TimeUnit.NANOSECONDS);
                startLBA += sectorsToWrite;
                totalCount -= sectorsToWrite;
            }        
            res.SetElapsedTime(totalTime, TimeUnit.NANOSECONDS);
            return res;
        }
        
        @Override
        public boolean LBA48Supported() {
            // старший байт слова 83
            final int byteNumber = 83 * 2 + 1;
            // Byte 167 is the high byte of word 83 in the little-endian identify sector, and mask
            // 4 tests bit 10 of that word; a cache shorter than 168 bytes reports no LBA48
            // support.
            if (this.__IdentifyData.length <= byteNumber){
                return false;
            }
            return (this.__IdentifyData[byteNumber] & 4) == 4;
        }
    
        @Override
        public ATAResultWithData ReadNativeMaxAddressExt()
        {
            byte[] cdb = SCSIChannel.Create48BitCommand((byte)0x27, DataDirection.ddNone, 0);
            Result result = ExecuteCommand(cdb);
            if (result.OK())
            {
                // On success the address is taken from the ATA status return descriptor in the
                // sense buffer and stored as the numeric result, which then fills the shadow
                // registers below.
                ATAStatusReturnDescriptor desc = new ATAStatusReturnDescriptor(result.SenseBuffer());
                result.SetNumberResult(desc.LBA());
            }
            
            ATAResultWithData ataResWithData = Helper.ConvertToATAResultWithMillitime(result);
            ataResWithData.SetShadowRegisters(0, result.Number(), 0, (byte)0);
            return ataResWithData;
        }
    
        @Override
        public ATAResultWithData ReadNativeMaxAddress()
        {
            byte[] cdb = SCSIChannel.Create28BitCommand((byte)0xF8, DataDirection.ddNone, 0);
            Result result = ExecuteCommand(cdb);
            if (result.OK())
            {
                ATAStatusReturnDescriptor desc = new ATAStatusReturnDescriptor(result.SenseBuffer());
                result.SetNumberResult(desc.LBA());
            }
            
            ATAResultWithData ataResWithData = Helper.ConvertToATAResultWithMillitime(result);
            ataResWithData.SetShadowRegisters(0, result.Number(), 0, (byte)0);
            return ataResWithData;
            
        }
        
        @Override
        public ATAResultWithData SetMaxAddress(long lba)
        {
            // The command form is chosen from the cached identify data, so Identify should have
            // run first; both calls request a non-temporary change.
            if (this.LBA48Supported())
            {
                return Helper.ConvertToATAResultWithMillitime(SetMaxAddressExt(lba, false));
            }
            return Helper.ConvertToATAResultWithMillitime(SetMaxAddress(lba, false));
        }

        public Result SetMaxAddressExt(final long lba, boolean changeTemporary)
        {
            // The native-max read runs directly before the set command and its result is
            // discarded, because the ATA command set expects a read native max address command
            // immediately before a set max address command.
            ReadNativeMaxAddressExt();
            // If changeTemporary is false, 1 goes into the count field; if it is true, 0 goes
            // there.
            int volatileField = changeTemporary ? 0 : 1;
            byte[] cdb = SCSIChannel.Create48BitCommand((byte)0x37, DataDirection.ddNone, false, lba, volatileField);
            return ExecuteCommand(cdb, DataDirection.ddNone, 0);
        }

        public Result SetMaxAddress(long lba, boolean changeTemporary)
        {
            ReadNativeMaxAddress();
            int volatileField = changeTemporary ? 0 : 1;
            byte[] cdb = SCSIChannel.Create28BitCommand((byte)0xF9, DataDirection.ddNone,false, lba, volatileField);            
            return ExecuteCommand(cdb, DataDirection.ddNone, 0);
        }
    
        @Override
        public Result ReadDeviceConfigurationOverlay()
        {
            int feature = 194;
            // One 512-byte sector is read in, and SetBytesResult copies it into the result's byte
            // array.
            byte[] cdb = SCSIChannel.Create48BitCommand((byte)0xB1, feature, DataDirection.ddIn, 1);            
            Result res = ExecuteCommand(cdb, DataDirection.ddIn, 512);
            return res.SetBytesResult();
        }
    
        @Override
        public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
        {
            CopyBuffer buffer = SCSIChannel().CopyBuffer();
            
            int feature = 195;
            byte[] cdb = SCSIChannel.Create48BitCommand((byte)0xB1, feature, DataDirection.ddOut, 1);
            
            // сигнатура и контрольная сумма сектора
            dco.Data()[510] = (byte)0xa5;
            byte checksum = 0;
            for (int i = 0; i < 511; i++)            
            {
                checksum += dco.Data()[i];
            }
            dco.Data()[511] = (byte)((byte)~checksum + 1);
            
            // The sector is staged at the start of the channel's copy buffer before the 512-byte
            // outgoing transfer is issued.
            buffer.Buffer().position(0);
            buffer.Buffer().put(dco.Data());
            
            return ExecuteCommand(cdb, DataDirection.ddOut, 512);
            
        }

        @Override
        public Result RestoreDeviceConfigurationOverlay()
        {
            
            int feature = 192;
            byte[] cdb = SCSIChannel.Create48BitCommand((byte)0xB1, feature, DataDirection.ddNone, 0);
            return ExecuteCommand(cdb);
        }
        
        @Override
        public boolean SecurityEraseSupported()
        {
            boolean res = false;
            // This issues a fresh Identify, which also replaces the cached identify data; a failed
            // Identify yields false.
            Result result = this.Identify();
            if (result.OK())
            {
                byte[] id = result.Bytes();
                // Support is bit 1 of the low byte of word 82, and only that bit decides the
                // result.
                boolean secFeaturesSupported = (id[82 * 2] & 2) > 0;
                boolean secFeaturesEnabled = (id[85 * 2] & 2) > 0;
                res = secFeaturesSupported;
            }
            return res;
        }

        public Result Identify()
        {
            byte[] cdb = SCSIChannel.Create48BitCommand((byte)0xEC, DataDirection.ddIn, 1);            
            Result result = ExecuteCommand(cdb, DataDirection.ddIn, 512);
            // A failed first attempt is retried once after 200 ms; a second failure is returned as
            // is and leaves the cache untouched.
            if (result.IsNotOK())
            {
                Helper.ThreadSleep(200);
                result = ExecuteCommand(cdb, DataDirection.ddIn, 512);
            }
            if (result.OK())
            {
                // On each success a new 512-byte array replaces the cache.
                this.__IdentifyData = new byte[512];
                Helper.GetBytesFromByteBuffer(result.DataBuffer(), this.__IdentifyData);
                // When IsLocked reports true, the command is sent once more, and its response both
                // replaces the cache and becomes the returned result.
                if (this.IsLocked()) 
                {
                    result = ExecuteCommand(cdb, DataDirection.ddIn, 512);
                    this. __IdentifyData = new byte[512];
                    Helper.GetBytesFromByteBuffer(result.DataBuffer(), this.__IdentifyData);
                }
            }
            return result;
        }

        @Override
        public Result ReadSmart()
        {
            // The SMART attributes come from the text output of smartctl -A, which
            // CheckSmartEnabled turns into the result.
            String out = this.Smartctl("smartctl -A");
            return CheckSmartEnabled(out);
        }

        @Override
        public Result SmartStatus()
        {
            byte command = (byte)0xB0;
            int feature = 0xDA;
            long lba = 0xC24F00;
            byte[] cdb = SCSIChannel.CreateATACommandBlock(command, feature, DataDirection.ddNone, lba, 0, true, false);            
            Result res = ExecuteCommand(cdb);
            if (res.OK())
            {     
                long smartOk = 0xC24F00;
                long smartTreshExceed = 0x2CF400;
                // Only bits 8 to 23 of the returned LBA field are compared; for example,
                // 0x00C24F00 matches the OK value and 0x002CF400 matches the threshold value.
                long status = res.ATAStatusDescriptor().LBA() & 0x00FFFF00;
                String textResult;
                if (status == smartOk)
                {
                    textResult = "SMART status: OK";
                }
                else{
                    // Any value other than the OK one replaces the device result with a fresh
                    // error, so a completed command can still report failure; when the command
                    // itself fails, no text is set.
                    res = new Result(DiskResult.Error); 
                    if (status == smartTreshExceed)
                    {
                        textResult = "SMART status: Threshold exceeded";
                    }
                    else
                    {
                        textResult = "SMART status: Undefined";                        
                    }
                }
                res.SetTextResult(textResult);
            }    
            return res;
        }


        public Result SmartTest(boolean foreground, byte code)
        {
            if (code < 0 || code > 5){
                throw new IllegalArgumentException("code < 0 || code > 5");
            }
            // Code 0 becomes 127 and code 5 becomes 0; codes 1 to 4 keep their value and get 0x80
            // added in foreground mode, so code 2 in foreground becomes 0x82.
            if (code == 0){
                code = 127;
            }
            else if (code == 5){
                code = 0;
            }
            else if (foreground){
                code |= 0x80;
            }
            byte command = (byte)0xB0;
            int feature = 0xD4;
            // The code is ORed into the low byte of the LBA field through ToUByte, so code 2 in
            // foreground gives 0xC24F82.
            long lba = 0xC24F00 | Helper.ToUByte(code);
            byte[] cdb = SCSIChannel.CreateATACommandBlock(command, feature, DataDirection.ddNone, lba, 0, true, false);
            // A timeout of 43200000 ms allows the test command up to 12 hours.
            return ExecuteCommand(cdb, 43200000);
        }


        @Override
        public Result SwitchSmart(boolean state)
        {
            byte command = (byte)0xB0;
            // The feature value alone decides between enabling and disabling.
            int feature = state ? 0xD8 : 0xD9;
            long lba = 0xC24F00;
            byte[] cdb = SCSIChannel.CreateATACommandBlock(command, feature, DataDirection.ddNone, lba, 0, true, false);            
            return ExecuteCommand(cdb);            
        }

        private Result SetFeature(int feature, long subcommand)
        {
            // The subcommand travels in the LBA field with a sector count of zero.
            byte[] cdb = SCSIChannel.CreateATACommandBlock((byte)0xEF, feature, DataDirection.ddNone, subcommand, 0, true, false);            
            
            return ExecuteCommand(cdb);
        }
        
        @Override
        public String SerialNumber()
        {
            final int byteNumber = 20;
            final int serialNumberLength = 20;
            
            // The serial number is bytes 20 to 39, which are words 10 to 19. Each 16-bit word
            // holds its two characters in swapped order, so SwapWordBytes restores them before the
            // padding is trimmed; a cache shorter than 40 bytes gives an empty string.
            if (this.__IdentifyData.length < byteNumber + serialNumberLength){
                return "";
            }
            byte[] serialNumberBytes = new byte[serialNumberLength];
            System.arraycopy(this.__IdentifyData, byteNumber, serialNumberBytes, 0, serialNumberBytes.length); 
            Helper.SwapWordBytes(serialNumberBytes);            
            return (new String(serialNumberBytes)).trim();
        }

        @Override
        public String Model()
        {
            final int byteNumber = 54;
            final int modelLength = 40;
            
            
            // The model is bytes 54 to 93, which are words 27 to 46, decoded like the serial
            // number; a cache shorter than 94 bytes gives an empty string.
            if (this.__IdentifyData.length < byteNumber + modelLength){
                return "";
            }            
            byte[] bytes = new byte[modelLength];
            System.arraycopy(this.__IdentifyData, byteNumber, bytes, 0, bytes.length); 
            Helper.SwapWordBytes(bytes);            
            return (new String(bytes)).trim();
        }

        @Override
        public String FirmwareRevision()
        {
            final int byteNumber = 46;
            final int firmwareLength = 8;
            
            // The firmware revision is bytes 46 to 53, which are words 23 to 26, decoded the same
            // way; a cache shorter than 54 bytes gives an empty string.
            if (this.__IdentifyData.length < byteNumber + firmwareLength){
                return "";
            }            
            byte[] bytes = new byte[firmwareLength];
            System.arraycopy(this.__IdentifyData, byteNumber, bytes, 0, bytes.length); 
            Helper.SwapWordBytes(bytes);            
            return (new String(bytes)).trim();
        }
    
        @Override
        public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout){
            try{
                // The busy flag covers the whole call and is cleared in finally, even if the
                // native read throws.
                this.__IsBusy = true;
                Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, true);            
                // A deviceId of -1 opens the device first, whether or not the emulator result is
                // then returned in place of the read.
                if (deviceId == -1){
                    deviceId = OpenDevice(true,false);                    
                }
                if (badEmulatorResult.OK()) {
                    return Native.ReadPassThrough(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, SectorSize(), timeout);                
                }
                else{
                    // A non-OK emulator result becomes the code 65536 when it is a timeout and 81
                    // otherwise, and the native read is not called.
                    return badEmulatorResult.Timeout() ? 65536 : 81;
                }
            }
            finally{
                this.__IsBusy = false;
            } 
            
        }

        @Override
        public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
        {
            // Writes use a fixed timeout of 20000 ms per chunk; success maps to 0 and any failure
            // to -1.
            Result result = WritePassThrough(LBA48Supported, buffer, LBA, LBCount, 20000);
            return result.OK() ? 0 : -1;
        }


        public Result ProcessCustomCommand(long command, long features, long lba, long sectorCount, byte[] data, DataDirection dataDirection)
        {
            if (dataDirection == null)
           {
               throw new IllegalArgumentException("dataDirection");
           }
           if (dataDirection == DataDirection.ddOut && data == null)
           {
               throw new IllegalArgumentException("dataDirection == DataDirection.ddOut && data == null");
           }
           CopyBuffer buffer = SCSIChannel().CopyBuffer();
           // The long arguments are narrowed, keeping the low 8 bits of the command and the low 32
           // bits of the features and sector count; for example, 0x1EC becomes 0xEC.
           byte ataCommand = (byte)command;
           int ataFeatures = (int)features;
           int ataSectorCount = (int)sectorCount;
           byte[] cdb = SCSIChannel.CreateATACommandBlock(ataCommand, ataFeatures, dataDirection, lba, ataSectorCount, true, false);
           
           // Outgoing data is copied into the channel's copy buffer before execution. The transfer
           // length is 512 bytes per sector, so a sector count of 0 requests a zero-length
           // transfer.
           if (dataDirection == DataDirection.ddOut){
               buffer.FillBuffer(data);
           }
           //результат, ожидаемый из исполнения - АТА статус и данные из результата
           Result result = ExecuteCommand(cdb, dataDirection, 512 * ataSectorCount);
           // Only incoming transfers have their data copied into the result's bytes.
           if (dataDirection == DataDirection.ddIn){
               result.SetBytesResult();
           }
           return result;                   
        }
    
        @Override
        public long SectorCount()
        {
            try
            {
                // When SectorCountInternal throws UnsupportedOperationException, 0 is returned
                // instead of the exception.
                return SectorCountInternal();
            }
            catch(UnsupportedOperationException e)
            {
                return 0;
            }
        }

        @Override
        public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout)
        {
            byte[] cdb = SCSIChannel.Create28BitCommand((byte)0x40, DataDirection.ddNone, false, lba, sectorCount);
            // The emulator is checked with the read flag set; a non-OK answer is returned directly
            // and the verify command is not sent.
            ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(this.__Channel, lba, sectorCount, true);
            if (!badEmulatorResult.IsOK()) {
                return badEmulatorResult;
            }
            Result result = ExecuteCommand(cdb, timeout);                
            ATAResultWithData r =  Helper.ConvertToATAResultWithMillitime(result);
            r.SetTime(result.ElapsedTime(TimeUnit.NANOSECONDS));
            return r;
            
        }

        @Override
        public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout)
        {
            byte[] cdb = SCSIChannel.Create48BitCommand((byte)0x42, DataDirection.ddNone, false, lba, sectorCount);            
            ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(this.__Channel, lba, sectorCount, true);
            if (!badEmulatorResult.IsOK()) {
                return badEmulatorResult;
            }
            Result result = ExecuteCommand(cdb, timeout);                
            ATAResultWithData r =  Helper.ConvertToATAResultWithMillitime(result);
            r.SetTime(result.ElapsedTime(TimeUnit.NANOSECONDS));
            return r;
        }

        @Override
        public String GetInformationId()
        {
            return "ATAPassThrough Device " + this.__OSDeviceId;
        }
    
}
