/*
 * Wraps one ATA device on a channel and answers feature and geometry questions by reading bits
 * from its stored IDENTIFY data, while commands go through the owning ATAChannel. The constructor
 * and UpdateIdentifyData store a copy of the IDENTIFY buffer, and each flag query checks its
 * length first, returning false when the buffer is too short. ReadVerify picks the LBA28 or LBA48
 * path from LBA48Supported, splits LBA28 work into chunks of at most 256 sectors, and times each
 * command. On failure it packs the device's error and status bytes into the result. Abort, status
 * and lock calls are passed to the channel.
 */
package DalmeTix;

import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.DriveFamily;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class ATADevice {

	/**
	 * An LBA28 verify carries its count in one byte, where 0 stands for 256, so 256 is the largest
	 * chunk ReadVerify sends.
	 */
	private static final short MAX_VERIFY_28_SECTOR_COUNT = 256;
	private static final int VERIFY_TIMEOUT = 10000;
	
	public static final int DEFAULT_TIMEOUT = 20000;

	protected ATAChannel __Channel; 
	protected ATADeviceLocation __Location;
    protected int __OSDeviceId;

    protected byte []		__IdentifyData;

    private byte []		__LastUsedPassword;

    protected DriveFamily __Family;

    /**
     * Rejects null arguments and keeps a copy of identifyData, so later changes to the caller's
     * array do not alter the flags read here.
     */
    public ATADevice(ATAChannel channel, ATADeviceLocation location, int deviceId, byte [] identifyData) {
        if (identifyData == null) throw new IllegalArgumentException("identifyData");
        if (location == null) throw new IllegalArgumentException("location");
        if (channel == null) throw new IllegalArgumentException("channel");

        this.__Channel = channel;
        this.__Location = location;
        this.__OSDeviceId = deviceId;

        this.__IdentifyData = Arrays.copyOf(identifyData, identifyData.length);
    }

    /**
     * Sends a non-data command with only the device-select and command registers set, using
     * DEFAULT_TIMEOUT.
     */
    protected ATAResultWithData ProcessSimpleATACommand(byte commandCode) {
    	ATARegisters regs = new ATARegisters();
    	regs.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(this.__Location));
    	regs.Set(IDERegister.ir7, commandCode);
    	ATAResultWithData r = this.__Channel.ProcessATACommand(regs, new byte [0], DataDirection.ddNone, DEFAULT_TIMEOUT, 0);
    	return r;
    }

    /**
     * Words are little-endian: word n is byte 2n as the low part plus byte 2n+1 shifted up 8, so
     * bytes 0x3F and 0x40 give 0x403F. Throws when the low byte lies past the end of the data.
     */
    protected short GetWord(byte wordNumber) {
        int byteNumber = wordNumber * 2;
        if (this.__IdentifyData.length <= byteNumber) throw new UnsupportedOperationException("GetWord() check: Device was not identified");
        short result = (short)((Helper.ToUByte(this.__IdentifyData[byteNumber+1]) << 8) + Helper.ToUByte(this.__IdentifyData[byteNumber]));
        return result;
    }

    //
    // Returns the total number of user-addressable logical sectors for this device
    //
    protected long SectorCountInternal() {
        // Builds the count from the highest byte down, shifting by 8 after every byte but the
        // last; bytes 120..123 of 00 10 00 00 give 0x1000 = 4096 sectors. LBA48 devices use the 8
        // bytes at 200..207, others the 4 bytes at 120..123.
        long result = 0;
        if (this.LBA48Supported()) {
            for (int i = 207; i >= 200; i--)  {
                if (this.__IdentifyData.length <= i) throw new UnsupportedOperationException("SectorCount() check: Device was not identified");
                result += Helper.ToUByte(this.__IdentifyData[i]);
                if (i > 200) result <<= 8;
            }
        }
        else {
            for (int i = 123; i >= 120; i--)  {
                if (this.__IdentifyData.length <= i) throw new UnsupportedOperationException("SectorCount() check: Device was not identified");
                result += Helper.ToUByte(this.__IdentifyData[i]);
                if (i > 120) result <<= 8;
            }
        }
        return result;
    }

    public int SectorSize() {
        return 512;
    }

    /**
     * 2 MiB worth of sectors, which is 4096 at 512 bytes each.
     */
    public final int MaxReadWriteSectorCount() {
        return 2*1024*1024/this.SectorSize();
    }

    /**
     * Replaces the stored IDENTIFY data with a copy, so all flag and geometry queries reflect the
     * new buffer from then on.
     */
    public void UpdateIdentifyData(byte [] identifyData) {
        if (identifyData == null) throw new IllegalArgumentException("identifyData");
        this.__IdentifyData = Arrays.copyOf(identifyData, identifyData.length);
    }

    public abstract void Uninstall();

    protected byte[] GetLastUsedPassword() {
        return this.__LastUsedPassword;
    }

    public ATADeviceLocation Location() {
        return this.__Location;
    }

    public ATAChannel Channel() {
        return this.__Channel;
    }

    public byte [] IdentifyData() {
        return this.__IdentifyData;
    }

    public int OSDeviceId() {
        return this.__OSDeviceId;
    }
	
    public ATAStatus ReadStatusImmediate() {
    	return this.__Channel.ReadStatusImmediate(this.__Location);
    }
    
    public ATAStatus ReadStatus() {
    	return this.__Channel.ReadStatus(this.__Location);
    }
    
    
    public ATAResult WaitRDY(int millis) {
    	return this.__Channel.WaitRDY(this.__Location, millis);
    }
    
    /**
     * Passed to the channel, so it is not limited to this device.
     */
    public void AbortCurrentOperation() {
    	__Channel.AbortCurrentOperation();
    }

    public boolean IsAborted() {
    	return __Channel.IsAborted();
    }

    public void CancelAbortCurrentOperation() {
    	__Channel.CancelAbortCurrentOperation();
    }

    public abstract void Stop();

    /**
     * Decimal text of the OS device id, so id 3 gives "3".
     */
    public String getHashCode() {
        return String.format("%s", this.__OSDeviceId);
    }

    public boolean LBA48Supported() {
        final int WORD_NUMBER =  83;
        final int BYTE_NUMBER = WORD_NUMBER*2;
        if (this.__IdentifyData.length <=  (BYTE_NUMBER + 1)) return false; //If there aren't so many bytes in IDENTIFY return false.
        // Byte 167 is the high byte of word 83; mask 4 tests bit 10 of the word.
        boolean  result = (this.__IdentifyData[167] & 4) == 4;
        return result;
    }

    public boolean HPASupported() {
        final int WORD_NUMBER =  85;
        final int BYTE_NUMBER = WORD_NUMBER*2;
        if (this.__IdentifyData.length <=  (BYTE_NUMBER + 1)) return false; //If there aren't so many bytes in IDENTIFY return false.
        // Mask 4 on the high byte of word 85 tests bit 10 of the word.
        boolean  result = (this.__IdentifyData[BYTE_NUMBER + 1] & 4) == 4;
        return result;
    }

    public boolean SmartSupported() {
        final int WORD_NUMBER =  85;
        final int BYTE_NUMBER = WORD_NUMBER*2;
        if (this.__IdentifyData.length <=  BYTE_NUMBER) return false; //If there aren't so many bytes in IDENTIFY return false.
        // Tests bit 0 of word 85, which sits in the low byte.
        boolean  result = (this.__IdentifyData[BYTE_NUMBER] & 1) == 1;
        return result;
    }

    public boolean DCOSupported() {
        final int WORD_NUMBER =  83;
        final int BYTE_NUMBER = WORD_NUMBER*2;
        if (this.__IdentifyData.length <=  (BYTE_NUMBER + 1)) return false; //If there aren't so many bytes in IDENTIFY return false.
        // Mask 8 on the high byte tests bit 11 of word 83.
        boolean  result = (this.__IdentifyData[BYTE_NUMBER + 1] & 8) == 8;
        return result;
    }

    public boolean SCTSupported() {
        final int WORD_NUMBER =  206;
        final int BYTE_NUMBER = WORD_NUMBER*2;
        // Needs the full 512-byte block, since word 206 sits at bytes 412..413.
        if(this.__IdentifyData.length < 512) return false;
        // True only when bits 0 and 1 of word 206 are both set.
        return ((this.__IdentifyData[BYTE_NUMBER + 0] + (this.__IdentifyData[BYTE_NUMBER + 1] << 8)) & 0x3) == 0x3;
    }

    public boolean SCTDataTableSupported() {
        final int WORD_NUMBER =  206;
        final int BYTE_NUMBER = WORD_NUMBER*2;
        if(__IdentifyData.length < 512) return false;
        // Tests bit 5 of the low byte of word 206.
        return (this.__IdentifyData[BYTE_NUMBER] & 0x20) == 0x20;
    }

    public short CylinderCount(){
        return GetWord((byte) 54);
    }

    public short HeadCount() {
    	return GetWord((byte)55);
    }

    public short SectorsPerTrackCount() {
    	return GetWord((byte)56);
    }

    public short UltraDMA() {
    	return GetWord((byte)88);
    }

    public short CommandSet83() {
    	return GetWord((byte)83);
    }

    public long SectorCount() {
        return SectorCountInternal();
    }

    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        ATAResultWithData result;

        // Without LBA48 the request is split, so 600 sectors become verifies of 256, 256 and 88,
        // each starting where the previous one ended.
        if (this.LBA48Supported() == false) {

        	// Starts as OK with zero time so the loop can add each chunk's time; a count of zero
        	// returns it unchanged.
        	result = new ATAResultWithData(ATAResult.ataOk, 0L);
            short sectorsLeft = sectorCount;

            while (sectorsLeft > 0) {
                int sectorsToVerify = sectorsLeft > MAX_VERIFY_28_SECTOR_COUNT ? MAX_VERIFY_28_SECTOR_COUNT : sectorsLeft;
                ATAResultWithData _28Result = this.ReadVerifyLBA28(LBA, (short)sectorsToVerify, timeout);

                // Stops at the first failing chunk and returns that chunk's result, dropping the
                // time gathered so far.
                if (_28Result.Result().equals(ATAResult.ataOk) == false) {
                    result = _28Result;
                    break;
                }

                result.SetTime(result.Time() + _28Result.Time());

                sectorsLeft -= sectorsToVerify;
                LBA += sectorsToVerify;
            }
        }
        else {
            // The LBA48 path sends the whole count in a single command.
            result = this.ReadVerifyLBA48(LBA, sectorCount, timeout);
        }

        if (result.IsOK() == false) {
            ATAStatus status = ReadStatusImmediate();
            // The error byte goes high and the status byte low, so error 0x04 and status 0x51 give
            // 0x0451.
            result.SetFeature((status.ErrorByte() << 8) | status.StatusByte());
        }

        return result;
    }

    /**
     * Uses VERIFY_TIMEOUT rather than a caller-supplied timeout.
     */
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException {
        ATAResultWithData result = ReadVerify(LBA, LBCount, VERIFY_TIMEOUT);
        return result;
    }

    /**
     * The lock belongs to the channel, so holding it serializes commands for every device using
     * that channel.
     */
    public Object ChannelCommandLock() {
        return Channel().CommandLock();
    }

    /**
     * True when word 128 bit 2 is set.
     */
    public boolean IsLocked() {
        final int WORD_NUMBER =  128;
        final int BYTE_NUMBER = WORD_NUMBER*2;
        if (this.__IdentifyData.length <= (BYTE_NUMBER + 1)) return false;

        return (this.__IdentifyData[BYTE_NUMBER] & 4) == 4; //Bit 2
    }

    public final boolean IsSSD() {
        final int WORD_NUMBER =  217;
        final int BYTE_NUMBER = WORD_NUMBER*2;
        // A low byte of word 217 equal to 1 marks a non-rotating device.
        return (__IdentifyData.length > BYTE_NUMBER)?(__IdentifyData[BYTE_NUMBER] == 1):false;
    }

    public final boolean IsPuisActive() {
        // Tests bit 2 of word 0; empty data gives false.
        return (__IdentifyData.length > 0)?(__IdentifyData[0] & 4) == 4:false;
    }

    /**
     * Sends a first register load holding the upper bytes of the count and LBA, then reloads the
     * same registers with the lower bytes and opcode 0x42, the ATA read verify ext command.
     */
    public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout) {
    	// Timing starts before the emulator check and both register loads, so the reported time
    	// covers all of them.
    	long start = System.nanoTime();
    	ATARegisters registers = new ATARegisters();

        registers.Set(IDERegister.ir2, (byte)(sectorCount >> 8));
        registers.Set(IDERegister.ir3, (byte)((lba >> 24) & 0xFF));
        registers.Set(IDERegister.ir4, (byte)((lba >> 32) & 0xFF));
        registers.Set(IDERegister.ir5, (byte)((lba >> 40) & 0xFF));

        // 0xE0 sets the LBA-mode bits and the location's ordinal goes to bit 4, so ordinal 1 gives
        // 0xF0.
        byte ir6Value = (byte)( (byte)0xE0 | ((byte) (this.__Location.ordinal() << 4)) );

        registers.Set(IDERegister.ir6, ir6Value);

        // A non-OK emulator result is returned as is, before any register reaches the channel, and
        // carries no time from this method.
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(this.__Channel, lba, sectorCount, true);
        if (badEmulatorResult.IsOK() == false) return badEmulatorResult;

        this.__Channel.ProcessATACommand(registers, new byte [0], DataDirection.ddNone, timeout, 0);

        registers.Set(IDERegister.ir2, (byte)(sectorCount & 0xFF));
        registers.Set(IDERegister.ir3, (byte)(lba & 0xFF));
        registers.Set(IDERegister.ir4, (byte)((lba>>8) & 0xFF));
        registers.Set(IDERegister.ir5, (byte)((lba>>16) & 0xFF));

        ir6Value =  (byte)( (byte)0xE0 | ((byte) (this.__Location.ordinal() << 4)));
        registers.Set(IDERegister.ir6, ir6Value);
        registers.Set(IDERegister.ir7, (byte) 0x42);

        ATAResultWithData result = this.__Channel.ProcessATACommand(registers, new byte [0], DataDirection.ddNone, timeout, 0);

        // A negative elapsed time is clamped to zero.
        long time = System.nanoTime() - start;
        if (time < 0)
        	time = 0L;
        result.SetTime(time);
        return result;
    }

    public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout) {

        ATARegisters registers = new ATARegisters();

        // Only the low byte of the count is sent, so 256 goes out as 0; counts above 256 are not
        // split here.
        registers.Set(IDERegister.ir2, (byte)(sectorCount & 0xFF)); 
        registers.Set(IDERegister.ir3, (byte)(lba & 0xFF));
        registers.Set(IDERegister.ir4, (byte)((lba>>8) & 0xFF));
        registers.Set(IDERegister.ir5, (byte)((lba>>16) & 0xFF));

        // LBA bits 24..27 go in the low nibble, so LBA 0x0A123456 at ordinal 0 gives 0xEA; higher
        // LBA bits are dropped.
        final byte ir6Value =  (byte)((byte)0xE0 | ((byte) (this.__Location.ordinal()<<4)) | ((lba >> 24) & 0x0F));
        registers.Set(IDERegister.ir6, ir6Value);
        
        registers.Set(IDERegister.ir7, (byte) 0x40);

        // Timing covers the emulator check and the command, not the register setup.
        long start = System.nanoTime();
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(this.__Channel, lba, sectorCount, true);
        if (badEmulatorResult.IsOK() == false) return badEmulatorResult;

        ATAResultWithData result = this.__Channel.ProcessATACommand(registers, new byte [0], DataDirection.ddNone, timeout, 0);

        long time = System.nanoTime() - start;
        if (time < 0)
        	time = 0L;
        result.SetTime(time);
        return result;
    }

    public byte Index() {
        return this.__Channel.GetDeviceIndex(this); 
    }

    /**
     * Rejects null but stores the array as given, so later changes by the caller show through
     * GetLastUsedPassword.
     */
    public void SetLastUsedPassword(byte[] parByteData) {                                          

        this.__LastUsedPassword = Preconditions.checkNotNull(parByteData);                      
    }                                                                                                         

    public DriveFamily Family() {
        return this.__Family;
    }

    /**
     * A null family throws NullPointerException from Preconditions.
     */
    public void SetFamily(DriveFamily family) {
        this.__Family = Preconditions.checkNotNull(family);
    }

}
