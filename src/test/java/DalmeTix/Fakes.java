package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.Result;

import java.nio.ByteBuffer;

/**
 * A channel whose task file is a plain array and a disk whose device calls return what the test
 * sets, so the device layer's rules run without hardware.
 */
public final class Fakes
{
	private Fakes()
	{
	}

	public static class Channel extends HDDChannel
	{
		public final byte[] Registers = new byte[IDERegister.values().length];

		public Channel()
		{
			this((byte)0);
		}

		/**
		 * Every index but 0 is a target channel, which write protection does not guard.
		 */
		public Channel(byte index)
		{
			super(new ATAController(0, "test", "test") { }, PortCommutation.SATA, index);
		}

		@Override
		public byte ReadB(IDERegister register)
		{
			return Registers[register.ordinal()];
		}

		@Override
		public void WriteB(IDERegister register, byte value)
		{
			Registers[register.ordinal()] = value;
		}

		@Override
		public short ReadW(IDERegister register, ATADeviceLocation location)
		{
			return 0;
		}

		@Override
		public void WriteW(IDERegister register, short data)
		{
		}

		@Override
		public boolean IsCommandRunning()
		{
			return false;
		}
	}

	public static class Disk extends ATADisk
	{
		/**
		 * What DoReadSectors and DoWriteSectors return: the status byte, the error byte in bits
		 * 8..15, or a code.
		 */
		public int ReadCode = 0x50;
		public int WriteCode = 0x50;

		public Disk(ATAChannel channel, byte[] identifyData)
		{
			super(channel, ATADeviceLocation.dlMaster, 0, identifyData, false);
		}

		@Override
		public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
		{
			return ReadCode;
		}

		@Override
		public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
		{
			return WriteCode;
		}

		@Override
		public int OpenDevice(boolean isReadOnly, boolean isExclusive)
		{
			return 1;
		}

		@Override
		public void Close(int deviceHandle)
		{
		}

		@Override
		public ATAResultWithData SetMaxAddress(long lba)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Result ReadDeviceConfigurationOverlay()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector configuration)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Result RestoreDeviceConfigurationOverlay()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * A 512-byte identify block: the ATA strings stored two characters per word with the bytes
	 * swapped, as a drive returns them, and the sector count in words 100..103 (LBA48, word 83
	 * bit 10 set) or words 60..61.
	 */
	public static byte[] IdentifyData(String model, String serial, String firmware, long sectorCount, boolean lba48)
	{
		byte[] data = new byte[512];
		PutString(data, 20, 20, serial);
		PutString(data, 46, 8, firmware);
		PutString(data, 54, 40, model);

		int offset = lba48 ? 200 : 120;
		int length = lba48 ? 8 : 4;
		for (int i = 0; i < length; i++)
			data[offset + i] = (byte)(sectorCount >> (8 * i));

		if (lba48)
			data[167] |= 4;

		return data;
	}

	private static void PutString(byte[] data, int offset, int length, String text)
	{
		for (int i = 0; i < length; i++)
		{
			byte c = (byte)(i < text.length() ? text.charAt(i) : ' ');
			data[offset + (i ^ 1)] = c;
		}
	}
}
