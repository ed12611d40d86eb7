package drives.nvme;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The NVMe Identify Controller and Identify Namespace data the drive is described by.
 */
class NvmeIdentifyTest
{
	private static ByteBuffer Controller(int mdts)
	{
		ByteBuffer data = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		data.putShort(0, (short)0x144D);
		data.put(4, "S4EWNX0N123456      ".getBytes(StandardCharsets.US_ASCII));
		data.put(24, "Samsung SSD 970 EVO Plus 500GB          ".getBytes(StandardCharsets.US_ASCII));
		data.put(64, "2B2QEXM7".getBytes(StandardCharsets.US_ASCII));
		data.put(77, (byte)mdts);
		data.put(256, (byte)0x02);
		return data;
	}

	/**
	 * LBA format 1 of 512 bytes (LBADS 9) and format 2 of 4096 (LBADS 12); FLBAS selects one.
	 */
	private static ByteBuffer Namespace(int format, long size)
	{
		ByteBuffer data = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		data.putLong(0, size);
		data.put(26, (byte)(0x10 | format));
		data.putInt(128 + 4, 9 << 16);
		data.putInt(128 + 8, 12 << 16);
		data.put(32, (byte)0x80);
		return data;
	}

	@Test
	void driveIsDescribedByItsIdentifyData()
	{
		IdControllerData controller = new IdControllerData(Controller(5), 4096);
		IdNamespaceData namespace = new IdNamespaceData(Namespace(2, 122096646L));
		NvmeDrive drive = new NvmeDrive(controller, namespace, 1);

		assertEquals("Samsung SSD 970 EVO Plus 500GB", drive.getModel());
		assertEquals("S4EWNX0N123456", drive.getSerial());
		assertEquals("2B2QEXM7", drive.getFirmware());
		assertEquals(0x144D, drive.getVendorId());
		assertTrue(controller.getHasFormatNvm());
		assertEquals(122096646L, drive.getSectorCount());
		assertEquals(4096, drive.getSectorSize());
		// MDTS 5 with 4 KiB pages: 128 KiB per command, 32 sectors of 4096 bytes.
		assertEquals(32, drive.getMaxTransferSize());
		// Bit 7 of the format progress indicator is not part of the percentage.
		assertEquals(0, namespace.getFormatProgressIndicator());
	}

	@Test
	void unlimitedTransferSizeAndTheSelectedLbaFormat()
	{
		assertEquals(16 * 1024 * 1024, new IdControllerData(Controller(0), 4096).getMaximumDataTransferSizeInBytes());
		assertEquals(512, new IdNamespaceData(Namespace(1, 1000)).getLbaDataSize());
		ByteBuffer intel = Controller(0).putShort(0, (short)0x8086);
		assertEquals(0x8086, new IdControllerData(intel, 4096).getPciVendorId());
	}
}
