package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

/**
 * ATA command codes and the task files of the fixed commands the disks send (identify, SMART,
 * SCT), with the classification the channels need: data direction, DMA, 28- or 48-bit
 * addressing, and whether a command moves user data.
 */
public final class ATACommands
{
	/**
	 * SMART commands carry this signature in LBA mid and LBA high.
	 */
	private static final byte SMART_LBA_MID = 0x4F;
	private static final byte SMART_LBA_HIGH = (byte)0xC2;
	private static final byte SMART = (byte)0xB0;

	private static final byte SMART_READ_DATA = (byte)0xD0;
	private static final byte SMART_READ_THRESHOLDS = (byte)0xD1;
	private static final byte SMART_READ_LOG = (byte)0xD5;
	private static final byte SMART_WRITE_LOG = (byte)0xD6;
	private static final byte SMART_ENABLE = (byte)0xD8;
	private static final byte SMART_DISABLE = (byte)0xD9;
	private static final byte SMART_RETURN_STATUS = (byte)0xDA;

	/**
	 * SMART logs of the SCT command transport: E0 takes the command sector, E1 returns its data.
	 */
	private static final byte SCT_COMMAND_STATUS_LOG = (byte)0xE0;
	private static final byte SCT_DATA_TRANSFER_LOG = (byte)0xE1;

	private static final byte IDENTIFY_DEVICE = (byte)0xEC;

	/**
	 * Commands that do not change what the disk holds: reads, verifies, identify, logs, power
	 * and cache management, resets and diagnostics. A write-protected source accepts them.
	 */
	public static final byte[] READ_COMMANDS = new byte[]
	{
		0x00,		// NOP
		0x08,		// DEVICE RESET
		0x20,		// READ SECTORS
		0x21,		// READ SECTORS without retry
		0x24,		// READ SECTORS EXT
		0x25,		// READ DMA EXT
		0x26,		// READ DMA QUEUED EXT
		0x27,		// READ NATIVE MAX ADDRESS EXT
		0x29,		// READ MULTIPLE EXT
		0x2A,		// READ STREAM DMA EXT
		0x2B,		// READ STREAM EXT
		0x2F,		// READ LOG EXT
		0x40,		// READ VERIFY SECTORS
		0x41,		// READ VERIFY SECTORS without retry
		0x42,		// READ VERIFY SECTORS EXT
		0x47,		// READ LOG DMA EXT
		0x60,		// READ FPDMA QUEUED
		0x70,		// SEEK
		(byte)0x90,	// EXECUTE DEVICE DIAGNOSTIC
		(byte)0xA1,	// IDENTIFY PACKET DEVICE
		(byte)0xC4,	// READ MULTIPLE
		(byte)0xC7,	// READ DMA QUEUED
		(byte)0xC8,	// READ DMA
		(byte)0xC9,	// READ DMA without retry
		(byte)0xDA,	// GET MEDIA STATUS
		(byte)0xE0,	// STANDBY IMMEDIATE
		(byte)0xE1,	// IDLE IMMEDIATE
		(byte)0xE2,	// STANDBY
		(byte)0xE3,	// IDLE
		(byte)0xE4,	// READ BUFFER
		(byte)0xE5,	// CHECK POWER MODE
		(byte)0xE6,	// SLEEP
		(byte)0xE7,	// FLUSH CACHE
		(byte)0xE9,	// READ BUFFER DMA
		(byte)0xEA,	// FLUSH CACHE EXT
		(byte)0xEC,	// IDENTIFY DEVICE
		(byte)0xF8,	// READ NATIVE MAX ADDRESS
	};

	/**
	 * Commands with 48-bit addressing (the EXT commands and the queued and streaming ones).
	 */
	private static final byte[] LBA48_COMMANDS = new byte[]
	{
		0x06, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2A, 0x2B, 0x2F,
		0x34, 0x35, 0x36, 0x37, 0x39, 0x3A, 0x3B, 0x3D, 0x3F,
		0x42, 0x47, 0x57, 0x60, 0x61
	};

	private static final byte[] DMA_COMMANDS = new byte[]
	{
		0x06,		// DATA SET MANAGEMENT
		0x25, 0x26, 0x2A, 0x35, 0x36, 0x3A, 0x3D,
		0x47, 0x57, 0x60, 0x61,
		(byte)0xC7, (byte)0xC8, (byte)0xC9, (byte)0xCA, (byte)0xCB, (byte)0xCC,
		(byte)0xE9, (byte)0xEB, (byte)0xEE
	};

	/**
	 * Commands that read or write the user data area.
	 */
	private static final byte[] READ_WRITE_COMMANDS = new byte[]
	{
		0x20, 0x21, 0x24, 0x25, 0x29, 0x30, 0x31, 0x34, 0x35, 0x39, 0x3D,
		0x60, 0x61,
		(byte)0xC4, (byte)0xC5, (byte)0xC8, (byte)0xC9, (byte)0xCA, (byte)0xCB
	};

	private static final byte[] DATA_IN_COMMANDS = new byte[]
	{
		0x20, 0x21, 0x24, 0x25, 0x26, 0x29, 0x2A, 0x2B, 0x2F, 0x47, 0x60,
		(byte)0xA1, (byte)0xC4, (byte)0xC7, (byte)0xC8, (byte)0xC9,
		(byte)0xE4, (byte)0xE9, (byte)0xEC, (byte)0xEE
	};

	private static final byte[] DATA_OUT_COMMANDS = new byte[]
	{
		0x06, 0x30, 0x31, 0x34, 0x35, 0x36, 0x39, 0x3A, 0x3B, 0x3D, 0x3F, 0x57, 0x61,
		(byte)0x92, (byte)0xC5, (byte)0xCA, (byte)0xCB, (byte)0xCC,
		(byte)0xE8, (byte)0xEB,
		(byte)0xF1, (byte)0xF2, (byte)0xF4, (byte)0xF6
	};

	private ATACommands()
	{
	}

	private static boolean Contains(byte[] commands, byte command)
	{
		for (byte c : commands)
		{
			if (c == command)
				return true;
		}

		return false;
	}

	/**
	 * Data phase of a command. SMART (0xB0) and DEVICE CONFIGURATION (0xB1) depend on the feature
	 * (an unsigned value 0..255): SMART READ DATA, THRESHOLDS and READ LOG and DCO IDENTIFY read,
	 * SMART WRITE LOG and DCO SET write.
	 */
	public static DataDirection DetermineDirection(byte command, int feature)
	{
		if (command == SMART)
		{
			if (feature == (SMART_READ_DATA & 0xFF) || feature == (SMART_READ_THRESHOLDS & 0xFF) || feature == (SMART_READ_LOG & 0xFF))
				return DataDirection.ddIn;
			if (feature == (SMART_WRITE_LOG & 0xFF))
				return DataDirection.ddOut;
			return DataDirection.ddNone;
		}

		if (command == (byte)0xB1)
		{
			if (feature == 0xC2)
				return DataDirection.ddIn;
			if (feature == 0xC3)
				return DataDirection.ddOut;
			return DataDirection.ddNone;
		}

		if (Contains(DATA_IN_COMMANDS, command))
			return DataDirection.ddIn;

		if (Contains(DATA_OUT_COMMANDS, command))
			return DataDirection.ddOut;

		return DataDirection.ddNone;
	}

	public static boolean IsDma(byte command)
	{
		return Contains(DMA_COMMANDS, command);
	}

	/**
	 * True for every command without 48-bit addressing, including those that take no address.
	 */
	public static boolean IsLba28(byte command)
	{
		return !Contains(LBA48_COMMANDS, command);
	}

	public static boolean IsReadWrite(byte command)
	{
		return Contains(READ_WRITE_COMMANDS, command);
	}

	private static ATARegisters SmartCommand(byte feature)
	{
		return new ATARegisters()
			.Set(IDERegister.ir1, feature)
			.Set(IDERegister.ir4, SMART_LBA_MID)
			.Set(IDERegister.ir5, SMART_LBA_HIGH)
			.Set(IDERegister.ir7, SMART);
	}

	/**
	 * IDENTIFY DEVICE, one sector in.
	 */
	public static ATARegisters IdentifyDeviceCommand()
	{
		return new ATARegisters()
			.Set(IDERegister.ir2, 1)
			.Set(IDERegister.ir6, ATAChannel.MASTER_SELECTION_CODE)
			.Set(IDERegister.ir7, IDENTIFY_DEVICE);
	}

	/**
	 * SMART ENABLE OPERATIONS or SMART DISABLE OPERATIONS, no data.
	 */
	public static ATARegisters SwitchSmartCommand(boolean enable)
	{
		return SmartCommand(enable ? SMART_ENABLE : SMART_DISABLE);
	}

	/**
	 * SMART RETURN STATUS, no data: the answer is in LBA mid and LBA high.
	 */
	public static ATARegisters SmartReturnStatusCommand()
	{
		return SmartCommand(SMART_RETURN_STATUS);
	}

	/**
	 * SMART READ DATA: the 512-byte attribute table.
	 */
	public static ATARegisters SmartReadDataCommand()
	{
		return SmartCommand(SMART_READ_DATA).Set(IDERegister.ir2, 1);
	}

	/**
	 * SMART READ ATTRIBUTE THRESHOLDS: the 512-byte threshold table.
	 */
	public static ATARegisters SmartThresholdCommand()
	{
		return SmartCommand(SMART_READ_THRESHOLDS).Set(IDERegister.ir2, 1);
	}

	/**
	 * SMART WRITE LOG of one sector to the SCT command/status log, which issues an SCT command.
	 */
	public static ATARegisters SmartIssueCommand(ATADeviceLocation location)
	{
		return SmartCommand(SMART_WRITE_LOG)
			.Set(IDERegister.ir2, 1)
			.Set(IDERegister.ir3, SCT_COMMAND_STATUS_LOG)
			.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(location));
	}

	/**
	 * SMART READ LOG of one sector from the SCT data transfer log, which returns the data of the
	 * last SCT command.
	 */
	public static ATARegisters SmartReadLogCommand()
	{
		return SmartCommand(SMART_READ_LOG)
			.Set(IDERegister.ir2, 1)
			.Set(IDERegister.ir3, SCT_DATA_TRANSFER_LOG);
	}

	/**
	 * SCT command sector asking for the HDA temperature history: action code 5 (data table),
	 * function code 1 (read table), table id 2, each a little-endian word.
	 */
	public static byte[] SCTTemperatureReadCommand()
	{
		byte[] sector = new byte[512];
		sector[0] = 0x05;
		sector[2] = 0x01;
		sector[4] = 0x02;
		return sector;
	}
}
