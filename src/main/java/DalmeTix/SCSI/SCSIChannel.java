/*
 * Drives a disk behind a SCSI host by building 16-byte ATA PASS-THROUGH command blocks and by
 * running shell and native calls against its /dev/sd node, instead of using IDE registers. WaitRDY
 * finds and caches the device's disk letters, and Reset and the other device calls then use them
 * to build the node path. The static Create*Command helpers all end in CreateATACommandHeader,
 * which fills CDB bytes 0 to 2 from the transfer direction, before the register fields are filled
 * in. The channel holds a single device slot.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;
import DalmeTix.System.X11SDVRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;
import Common.ShellHelper;

import java.nio.ByteBuffer;
import java.util.TimerTask;

public abstract class 		SCSIChannel
							extends HDDChannel
{
	/**
	 * Positions in the pass-through CDB of each ATA register byte; each pair puts the 48-bit high
	 * (previous) byte first and the low (current) byte second.
	 */
	protected static final int FEATURES_HIGH_CDB_INDEX		=	3;
	protected static final int FEATURES_LOW_CDB_INDEX		=	4;
	
	protected static final int SECTOR_COUNT_HIGH_CDB_INDEX	=	5;
	protected static final int SECTOR_COUNT_LOW_CDB_INDEX	=	6;

	protected static final int ATA_LBA_31_24_CDB_INDEX		=	7;
	protected static final int ATA_LBA_7_0_CDB_INDEX		=	8;

	protected static final int ATA_LBA_39_32_CDB_INDEX		=	9;
	protected static final int ATA_LBA_15_8_CDB_INDEX		=	10;

	protected static final int ATA_LBA_47_40_CDB_INDEX		=	11;
	protected static final int ATA_LBA_23_16_CDB_INDEX		=	12;

	protected static final int DEVICE_CDB_INDEX				=	13;
	protected static final int COMMAND_CDB_INDEX			=	14;

	
	/**
	 * The %d takes the SCSI host number; the line writes channel, target and LUN 0 to that host's
	 * sysfs scan file.
	 */
	protected static final String	REGISTER_COMMAND_TEMPLATE =	"echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
	
	
	/**
	 * A direct buffer that holds one 512-byte sector.
	 */
	protected	final	ByteBuffer	__SectorBuffer = ByteBuffer.allocateDirect(512);

	/**
	 * A 2 MiB buffer, exposed through CopyBuffer().
	 */
	protected	final	CopyBuffer	__Buffer = new CopyBuffer(2048 * 1024);

	/**
	 * Cached by WaitRDY and used by Reset to build the /dev/sd path.
	 */
	protected	String	__DiskLetters;
	

	public SCSIChannel(ATAController controller, byte channelIndex, PortCommutation portCommutation)
	{
		super(controller, portCommutation, channelIndex);
		// Slot 0 starts as an unknown master device; Disk() casts whatever is in this slot, so
		// that cast fails until the slot holds a SCSIDisk.
		__Devices = new ATADevice[] {
			new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0)
		};
	}
	
	
	protected String GetDiskLetters()
	{
		return X11SDVRecognizer.GetDiskLetters(this, false);
	}

	
	@Override
	public ATAResult WaitRDY(ATADeviceLocation location, final int millis)
	{
		// The device counts as ready as soon as its disk letters resolve to a non-empty string.
		__DiskLetters = GetDiskLetters();
		if (__DiskLetters == null || __DiskLetters.isEmpty()) {
			// A zero wait means one check only, with no polling.
			if (millis == 0)
				return ATAResult.ataRDYTimeout;
			
			// Holding the inherited timer's lock keeps other waits from resetting the shared
			// __Counter during this one.
			synchronized(__Timer) {
				__Counter = 0;
		
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run()
					{
						__Counter++;
					}
				};
		
				// With a 1 ms period, __Counter works as an elapsed-millisecond count, while the
				// loop itself polls every 50 ms.
				__Timer.schedule(timerTask, 0, 1);
		
				try {
					__DiskLetters = GetDiskLetters();					
					while ((__DiskLetters == null || __DiskLetters.isEmpty()) && __Counter <= millis) {
						if (IsAborted()) {
							CancelAbortCurrentOperation();
							__Counter = 0;
							return ATAResult.ataUserAborted;
						}

						Helper.ThreadSleep(50);
						__DiskLetters = GetDiskLetters();					
					}
					
					// The timeout applies only when the letters are still missing; if the disk
					// showed up on the last poll, the method returns ataOk.
					if (__Counter > millis && (__DiskLetters == null || __DiskLetters.isEmpty()))
						return ATAResult.ataRDYTimeout;
				} finally {
					// Cancelling in finally stops the counter on every exit path, including abort,
					// and purge drops the cancelled task from the timer queue.
					timerTask.cancel();
					__Timer.purge();
				}
			}
		}

		return ATAResult.ataOk;
	}

	
	public ATADevice Device() 
	{
		return __Devices[0];
	}


	public SCSIDisk Disk()
	{
		return (SCSIDisk)Device();
	}
	
	
	static public byte[] Create28BitCommand(byte ataCommand, DataDirection dataDirection, boolean useDMA, long lba, int sectorCount)
	{
		return CreateATACommandBlock(ataCommand, 0, dataDirection, lba, sectorCount, false, useDMA);
	}

	
	/**
	 * The boxed parameters keep this overload apart from the primitive five-argument one; a null
	 * sectorCount throws NullPointerException when it is unboxed.
	 */
	static public byte[] Create28BitCommand(Byte ataCommand, DataDirection dataDirection, Integer sectorCount)
	{
		return CreateATACommandBlock(ataCommand, 0, dataDirection, 0L, sectorCount, false, false);
	}

	
	static public byte[] Create28BitCommand(byte ataCommand)
	{
		return Create28BitCommand(ataCommand, DataDirection.ddNone, 0);
	}

	
	static public byte[] Create48BitCommand(byte ataCommand)
	{
		return Create48BitCommand(ataCommand, DataDirection.ddNone, 0);
	}

	
	static public byte[] Create48BitCommand(byte ataCommand, DataDirection dataDirection, boolean useDMA, long lba, int sectorCount)
	{
		return CreateATACommandBlock(ataCommand, 0, dataDirection, lba, sectorCount, true, useDMA);
	}

	
	static public byte[] Create48BitCommand(Byte ataCommand, Integer features, DataDirection dataDirection, Integer sectorCount)
	{
		return CreateATACommandBlock(ataCommand, features, dataDirection, 0L, sectorCount, true, false);
	}

	
	static public byte[] Create48BitCommand(Byte ataCommand, DataDirection dataDirection, Integer sectorCount)
	{
		return CreateATACommandBlock(ataCommand, 0, dataDirection, 0L, sectorCount, true, false);
	}

	
	static public byte[] CreateATACommandBlock(
		Byte			ataCommand, 
		Integer			features, 
		DataDirection	dataDirection, 
		Long			lba,
		Integer			sectorCount,
		boolean			isLba48,
		boolean			useDMA)
	{
		// The header sets the opcode, protocol and transfer flags; the lines below fill the
		// register bytes.
		byte[] cdb = CreateATACommandHeader(dataDirection, isLba48, useDMA);

		cdb[FEATURES_HIGH_CDB_INDEX]	= (byte)((features >> 8) & 0xff);
		cdb[FEATURES_LOW_CDB_INDEX]		= (byte)((features) & 0xff);

		cdb[SECTOR_COUNT_HIGH_CDB_INDEX]= (byte)((sectorCount >> 8) & 0xff);
		cdb[SECTOR_COUNT_LOW_CDB_INDEX]	= (byte)((sectorCount) & 0xff);

		// Each LBA byte is written whatever the mode; in 28-bit mode bits 24 to 27 are also merged
		// into the device byte below.
		cdb[ATA_LBA_31_24_CDB_INDEX]	= (byte)(((lba >> 24) & 0xff));
		cdb[ATA_LBA_7_0_CDB_INDEX]		= (byte)(((lba) & 0xff));

		cdb[ATA_LBA_39_32_CDB_INDEX]= (byte)(((lba >> 32) & 0xff));
		cdb[ATA_LBA_15_8_CDB_INDEX]	= (byte)(((lba >> 8) & 0xff));

		cdb[ATA_LBA_47_40_CDB_INDEX]	= (byte)(((lba >> 40) & 0xff));
		cdb[ATA_LBA_23_16_CDB_INDEX]	= (byte)(((lba >> 16) & 0xff));

		cdb[DEVICE_CDB_INDEX]			= (byte)(0xE0);
		
		// For example, in 28-bit mode lba 0x0A0B0C0D gives device byte 0xE0 | 0x0A = 0xEA, while
		// in 48-bit mode the byte stays 0xE0.
		if (!isLba48)
			cdb[DEVICE_CDB_INDEX] |= (byte)((lba >> 24) & 0x0f);

		cdb[COMMAND_CDB_INDEX]			= (byte)(ataCommand);

		return cdb;
	}

	
	static public byte[] CreateATACommand48Block(ATARegisters regsLo, ATARegisters regsHi, DataDirection dataDirection, boolean useDMA)
	{
		// Copies raw register values: regsHi supplies the high (previous) bytes and regsLo the low
		// bytes, plus the device and command bytes.
		byte[] cdb = CreateATACommandHeader(dataDirection, true, useDMA);

		cdb[FEATURES_HIGH_CDB_INDEX]	= regsHi.Get(IDERegister.ir1);
		cdb[FEATURES_LOW_CDB_INDEX]		= regsLo.Get(IDERegister.ir1);

		cdb[SECTOR_COUNT_HIGH_CDB_INDEX]= regsHi.Get(IDERegister.ir2);
		cdb[SECTOR_COUNT_LOW_CDB_INDEX]	= regsLo.Get(IDERegister.ir2);

		cdb[ATA_LBA_31_24_CDB_INDEX]	= regsHi.Get(IDERegister.ir3);
		cdb[ATA_LBA_7_0_CDB_INDEX]		= regsLo.Get(IDERegister.ir3);

		cdb[ATA_LBA_39_32_CDB_INDEX]	= regsHi.Get(IDERegister.ir4);
		cdb[ATA_LBA_15_8_CDB_INDEX]		= regsLo.Get(IDERegister.ir4);

		cdb[ATA_LBA_47_40_CDB_INDEX]	= regsHi.Get(IDERegister.ir5);
		cdb[ATA_LBA_23_16_CDB_INDEX]	= regsLo.Get(IDERegister.ir5);

		cdb[DEVICE_CDB_INDEX]			= regsLo.Get(IDERegister.ir6);
		cdb[COMMAND_CDB_INDEX]			= regsLo.Get(IDERegister.ir7);

		return cdb;
	}

	
	static public byte[] CreateATACommandBlock(
		Byte			ataCommand, 
		Integer			features, 
		DataDirection	dataDirection, 
		Long			lba,
		Integer			sectorCount,
		boolean			isLba48,
		byte			register6)
	{
		// Always builds a non-DMA block and then replaces the device byte whole, so in 28-bit mode
		// the LBA nibble merged above is lost.
		byte[] cdb = CreateATACommandBlock(ataCommand, features, dataDirection, lba, sectorCount, isLba48, false);

		cdb[DEVICE_CDB_INDEX]			= register6;
		
		return cdb;
	}
	
	
	static public byte[] CreateATACommandHeader(DataDirection dataDirection, boolean isLba48, boolean useDma)
		throws UnsupportedOperationException
	{
		int protocol, t_dir, byte_block, t_length;	
		
		// Data-in picks protocol 10 with DMA or 4 without; block-sized transfers (byte_block 1)
		// take their length from the sector count field (t_length 2).
		if (dataDirection == DataDirection.ddIn)
		{
			protocol	= useDma ? 10 : 4;
			t_dir		= 1;
			byte_block	= 1;
			t_length	= 2;
		} else if (dataDirection == DataDirection.ddOut) {
			protocol	= useDma ? 11 : 5;
			t_dir		= 0;
			byte_block	= 1;
			t_length	= 2;
		} else if (dataDirection == DataDirection.ddNone) {
			// A command with no data transfer clears byte_block and t_length, so no transfer
			// length is given.
			protocol	= 3;
			t_dir		= 0;
			byte_block	= 0;
			t_length	= 0;
		} else {
			throw new UnsupportedOperationException("CreateATACommandBlock: value of dataDirection");
		}

		// ck_cond is always set, asking for the ATA registers to be returned after the command.
		int	ck_cond	= 1;	
		int extend	= isLba48 ? 1 : 0;

		byte[] cdb = new byte[16];

		// ATA PASS-THROUGH (16) opcode
		cdb[0] = (byte)(0x85);
		cdb[1] = (byte)((protocol << 1) | extend);
		// For example, data-in sets byte 2 to (1<<5)|(1<<3)|(1<<2)|2 = 0x2E, and PIO data-in in
		// 28-bit mode sets byte 1 to 4<<1 = 0x08.
		cdb[2] = (byte)((ck_cond << 5) | (t_dir << 3) | (byte_block << 2) | t_length);
		
		return cdb;
	}
	
	
	public CopyBuffer CopyBuffer() 
	{
		return __Buffer;
	}

	
	public void NativeTestUnitReady(String devLetters)
	{
		// Skips the call when the device node name cannot be built.
		if (devLetters == null || devLetters.isEmpty())
			return;

		// Serialised with other channel commands through the shared command lock.
		synchronized(CommandLock()) {
			Native.TestUnitReady("/dev/sd" + devLetters);
		}
	}


	@Override
	public boolean IsCommandRunning() 
	{
		// Only ATADisk devices report a busy state; any other device counts as idle.
		if (!(Device() instanceof ATADisk))
			return false;
			
		return ((ATADisk)Device()).IsBusy();
	}


	/**
	 * This channel has no register access: register writes are ignored and register reads throw.
	 */
	@Override
	public void WriteB(IDERegister reg, byte value)
	{
	}

	
	@Override
	public void WriteW(IDERegister reg, short value)
	{
	}

	
	@Override
	public byte ReadB(IDERegister reg)
		 {
		throw new UnsupportedOperationException();
	}


	@Override
	public short ReadW(IDERegister reg, ATADeviceLocation location)
		 {
		throw new UnsupportedOperationException();
	}


	@Override
	public void Reset() 
	{
		// Uses the letters cached by the last WaitRDY; the 500 ms pause gives the device time
		// after the reset.
		String command = "sg_reset -d /dev/sd" + __DiskLetters;
		ShellHelper.RunShellCommandStdOut(command);
		
		Helper.ThreadSleep(500);
	}


	public String DiskLetters() 
	{
		return __DiskLetters;
	}


	@Override
	public ATAResult SpinDown(ATADeviceLocation location, int timeout) 
	{
		// StartStopUnit with start false stops the unit; the Result is turned into an ATAResult.
		Result result = Disk().StartStopUnit(false, false);
		return Helper.ConvertToATAResultWithMillitime(result).Result();
	}


	@Override
	public void SpinUp(ATADeviceLocation location) 
	{
		Disk().StartStopUnit(true, false);
	}
}
