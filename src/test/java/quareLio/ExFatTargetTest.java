package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.Enums.ExFatFilePreviewResult;
import DalmeTix.Enums.ListFilesOnTargetResult;
import FileSystems.ExFat.Format.GPTPartitionEntry;
import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.exfat.ExFatFileSystem;
import de.zalteno.fs.exfat.NodeFile;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The exFAT target jobs (FDEFD, FDEF, PFDEF, GFSE, WTRNF, CEFE, COPFOT, CFOTC, OEFOT, LFOT; with a password UVV,
 * CUVV) through the desktop client's stand-in on the running program, on a 512 MB image file behind SATA
 * port 3: what they wrote is read back from the image file through the project's exFAT reader.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ExFatTargetTest
{
	private static final long SIZE = 512L << 20;
	private static RunningUnit __Unit;
	private static DesktopClient __Client;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(0, 0, 0, SIZE);
		__Client = __Unit.Client();
		Send("IDC");
	}

	@AfterAll
	static void Stop() throws Exception
	{
		if (__Client != null)
		{
			__Client.close();
		}
		if (__Unit != null)
		{
			__Unit.close();
		}
	}

	/** Formats the target (the debug format first), writes a report and an image file on it; both read back from the image file. */
	@Test
	void filesWrittenOnTheFormattedTargetReadBackFromTheImage() throws Exception
	{
		Send("ID", ATADeviceLocation.dlMaster, 5000);
		Send("FDEFD");
		Object[] debug = Quick("LFOT", "enum,long,int");
		assertEquals(ListFilesOnTargetResult.OK + " 0", debug[0] + " " + debug[2]);
		assertEquals(true, Send("FDEF", "TARGET", 65536, SIZE, null).Parameters()[0]);
		assertEquals(100, Send("PFDEF").Parameters()[0]);
		// an abort after the format has ended leaves the formatted target as it is
		Send("AFDEF");
		long free = (long) Send("GFSE").Parameters()[0];
		byte[] report = "case 7: imaged\n".getBytes(StandardCharsets.US_ASCII);
		assertEquals((long) report.length, Send("WTRNF", report, 0L, "report.txt").Parameters()[0]);
		assertEquals(true, Send("CEFE", "report.txt").Parameters()[0]);

		assertEquals(ExFatFileCreationResult.OK, Quick("COPFOT", "enum", Utf16("image.img"), 40L << 20, true, 512)[0]);
		byte[] data = new byte[2048];
		new Random(7).nextBytes(data);
		Object[] written = Quick("9", "enum,int", data, 100L, 4);
		assertEquals("Ok 2048", written[0] + " " + written[1]);
		assertEquals(40L << 20, Quick("CFOTC", "long", Utf16("image.img"))[0]);
		Object[] opened = Quick("OEFOT", "enum,long", Utf16("image.img"), 512);
		assertEquals(ExFatFilePreviewResult.OK + " " + (40L << 20), opened[0] + " " + opened[1]);
		Object[] listed = Quick("LFOT", "enum,long,int,bytes,long,long,bytes,long");
		assertEquals(ListFilesOnTargetResult.OK + " 2 report.txt " + report.length + " image.img " + (40L << 20),
				listed[0] + " " + listed[2] + " " + Name(listed[3]) + " " + listed[4] + " " + Name(listed[6]) + " " + listed[7]);
		// the report takes one 32 MiB cluster, the image file two
		assertEquals(free - (3L << 25), listed[1]);

		try (FileChannel image = new RandomAccessFile(RunningUnit.Image(3), "r").getChannel())
		{
			ExFatFileSystem exFat = ExFatFileSystem.read(new ImageDevice(image), GPTPartitionEntry.ExFat((SIZE >> 9) - 1).StartingLba(), true);
			assertEquals(listed[1], exFat.getFreeSpace());
			assertArrayEquals(report, Read(exFat, "report.txt", 0, report.length));
			assertArrayEquals(data, Read(exFat, "image.img", 100 * 512, data.length));
		}
	}

	/** With a password the target is a VeraCrypt volume: a report written on it is there while it is unlocked only. */
	@Test
	void reportOnTheVeraCryptVolumeIsThereWhenUnlocked() throws Exception
	{
		assumeTrue(new File("/dev/fuse").exists() && new File("/dev/loop-control").exists(), "FUSE and loop devices");
		Send("ID", ATADeviceLocation.dlMaster, 5000);
		assertEquals(true, Send("FDEF", "SEALED", 65536, SIZE, "pass word").Parameters()[0]);
		assertEquals(false, Send("UVV", "password").Parameters()[0]);
		assertEquals(true, Send("UVV", "pass word").Parameters()[0]);
		byte[] report = "case 8: sealed\n".getBytes(StandardCharsets.US_ASCII);
		assertEquals((long) report.length, Send("WTRNF", report, 0L, "report.txt").Parameters()[0]);
		Send("CUVV");
		assertEquals(false, Send("CEFE", "report.txt").Parameters()[0]);
		assertEquals(true, Send("UVV", "pass word").Parameters()[0]);
		assertEquals(true, Send("CEFE", "report.txt").Parameters()[0]);
	}

	/** A file name as the file-on-target tokens take and give it: UTF-16LE bytes. */
	private static byte[] Utf16(String name)
	{
		return name.getBytes(StandardCharsets.UTF_16LE);
	}

	private static String Name(Object utf16)
	{
		return new String((byte[]) utf16, StandardCharsets.UTF_16LE);
	}

	private static byte[] Read(ExFatFileSystem exFat, String name, long offset, int length) throws Exception
	{
		NodeFile file = (NodeFile) exFat.getRoot().getEntry(name).getFile();
		file.setCached();
		file.readAllocatedChain();
		ByteBuffer buffer = ByteBuffer.allocateDirect(length);
		file.read(offset, buffer, length);
		byte[] bytes = new byte[length];
		buffer.clear().get(bytes);
		return bytes;
	}

	private static CommandPacket Send(String token, Object... parameters) throws Exception
	{
		CommandPacket answer = __Client.Send(new CommandPacket(token, (byte) 0, (byte) 3, (byte) 0, false, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer;
	}

	/** A quick command; its reply's fields read as the comma-separated types name them. */
	private static Object[] Quick(String token, String replyTypes, Object... parameters) throws Exception
	{
		CommandPacket answer = __Client.SendQuick(new CommandPacket(token, (byte) 0, (byte) 3, (byte) 0, false, parameters),
				replyTypes.split(","));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}

	/** The image file as the exFAT reader's device. */
	private record ImageDevice(FileChannel Image) implements BlockDevice
	{
		public long getSize() throws java.io.IOException { return Image.size(); }
		public void read(long offset, ByteBuffer dest) throws java.io.IOException { Image.read(dest, offset); }
		public void write(long offset, ByteBuffer src) { throw new UnsupportedOperationException(); }
		public void flush() { }
		public int getSectorSize() { return 512; }
		public void close() { }
		public boolean isClosed() { return false; }
		public boolean isReadOnly() { return true; }
		public Object deviceLock() { return this; }
	}
}
