package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Identify data as a disk reads it: names, size, and when a new identify replaces the old one.
 */
class IdentifyDataTest
{
	@Test
	void diskReadsNamesAndSizeFromIdentifyData()
	{
		Fakes.Disk disk = new Fakes.Disk(new Fakes.Channel(),
			Fakes.IdentifyData("WDC WD10EZEX-00BN5A0", "WD-WCC3F1234567", "01.01A01", 1953525168L, true));

		assertEquals("WDC WD10EZEX-00BN5A0", disk.Model());
		assertEquals("WD-WCC3F1234567", disk.SerialNumber());
		assertEquals("01.01A01", disk.FirmwareRevision());
		assertTrue(disk.LBA48Supported());
		assertEquals(1953525168L, disk.SectorCount());
		// Word 128: security supported and enabled (bits 0, 1) is not locked; bit 2 is.
		disk.IdentifyData()[256] = 0x03;
		assertFalse(disk.IsLocked());
		disk.IdentifyData()[256] = 0x07;
		assertTrue(disk.IsLocked());
	}

	@Test
	void withoutLba48TheSizeComesFromWords60And61()
	{
		byte[] data = Fakes.IdentifyData("OLD DISK", "S1", "F1", 0x0FFFFFFFL, false);
		// An LBA48 count left in words 100..103 is not read while word 83 bit 10 is clear.
		data[200] = 0x7F;

		Fakes.Disk disk = new Fakes.Disk(new Fakes.Channel(), data);

		assertFalse(disk.LBA48Supported());
		assertEquals(0x0FFFFFFFL, disk.SectorCount());
	}

	@Test
	void channelTakesNewIdentifyDataOnlyForTheSameDrive()
	{
		Fakes.Channel channel = new Fakes.Channel();
		byte[] identify = Fakes.IdentifyData("MODEL", "SERIAL", "FW", 1000, true);
		Fakes.Disk disk = new Fakes.Disk(channel, identify);
		channel.SetMasterDevice(disk);

		byte[] sameDrive = Fakes.IdentifyData("MODEL", "SERIAL", "FW", 2000, true);
		channel.UpdateDeviceInformation(ATADeviceLocation.dlMaster, new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, sameDrive));
		assertEquals(2000, disk.SectorCount());

		byte[] otherDrive = Fakes.IdentifyData("MODEL", "OTHER", "FW", 3000, true);
		channel.UpdateDeviceInformation(ATADeviceLocation.dlMaster, new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, otherDrive));
		assertEquals(2000, disk.SectorCount());
		assertSame(disk, channel.MasterDevice());
	}
}
