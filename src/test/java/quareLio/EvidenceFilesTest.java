package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.Enums.ExFatFilePreviewResult;
import FileSystems.EWFExFatFile.EWFExFatDataSource;
import common.dataSources.IDataSource;
import common.dataSources.IDataSourceFactory;
import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.exfat.ExFatFileSystem;
import de.zalteno.fs.exfat.NodeFile;
import desktopClient.DesktopClient;
import imageFiles.ewf.EWFFileFactory;
import imageFiles.ewf.EWFImageFileDataSource;
import imageFiles.ewf.MaxSegmentSize;
import imageFiles.ewf.enums.EWFType;
import imageFiles.ewf.l01.L01LogicalFile;
import imageFiles.ewf.l01.exceptions.L01Exception;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * E01 and L01 evidence files on the exFAT target (FDEF) behind SATA port 3, made through the desktop
 * client's stand-in on the running program, then read from the port's image file through the exFAT
 * reader (de.zalteno.fs) and the EWF reader (imageFiles).
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EvidenceFilesTest
{
	private static RunningUnit __Unit;
	private static DesktopClient __Client;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(0, 0, 0, 256L << 20);
		__Client = __Unit.Client();
		Send("IDC");
		Send("ID", ATADeviceLocation.dlMaster, 5000);
		// 65536 sectors a cluster, the one cluster size the target's files take; no password.
		assertEquals(true, Send("FDEF", "TARGET", 65536, 0L, null)[0]);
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

	/**
	 * Written, the program killed while the E01 is open (a power loss) and started again, reopened,
	 * repaired from the state GEWFIS saved, closed: it reads back.
	 */
	@Test
	void e01RepairedAfterACrashReadsBack() throws Exception
	{
		byte[] data = new byte[1000 * 512];
		new Random(11).nextBytes(data);
		assertEquals(ExFatFileCreationResult.OK, Quick("CEWFOT", "enum", Utf16("case.E01"), 0L, 512, Utf16("C-1"),
				Utf16("Examiner"), Utf16("EV-7"), (byte) 0, Utf16("Desc"), Utf16(""), 0L, Utf16("Model"), Utf16("SN"))[0]);
		Quick("9", "enum,int", data, 0L, 1000);
		// the chunks' offsets (their count first), segment, portion start and size, last chunk's bytes
		int chunks = (int) Quick("GEWFIS", "int", (long) data.length)[0];
		Object[] save = Quick("GEWFIS", "int," + "int,".repeat(chunks) + "int,long,long,bytes", (long) data.length);
		__Client.close();
		__Unit.Kill();
		// the same target image, as it was left
		__Unit = new RunningUnit(Map.of("AHCI_PORT3", RunningUnit.Image(3).getPath()));
		__Client = __Unit.Client();
		Send("IDC");
		Send("ID", ATADeviceLocation.dlMaster, 5000);

		assertEquals(ExFatFilePreviewResult.OK, Quick("OEEFOT", "enum", Utf16("case.E01"), 512, 0L)[0]);
		assertEquals(true, Send("IEWFIC")[0]);
		Object[] repair = new Object[save.length + 1];
		repair[0] = 1;
		System.arraycopy(save, 0, repair, 1, save.length);
		Quick("REWFI", null, repair);
		assertEquals(false, Send("IEWFIC")[0]);
		Send("CEWI");
		assertEquals("Examiner", Send("GEWFM", "case.E01")[1]);

		EWFImageFileDataSource e01 = EvidenceFile("case", EWFType.E01);
		ByteBuffer read = ByteBuffer.allocate((int) e01.Size());
		e01.Read(read, 0);
		assertArrayEquals(data, read.array());
		assertEquals("EV-7", e01.getMain().getEvidenceNumber());
	}

	/** A directory and a file in it written with its hashes; a file at the top and one in the directory made and removed. */
	@Test
	void l01FileReadsBack() throws Exception
	{
		assertEquals(ExFatFileCreationResult.OK, Quick("CEWFOT", "enum", Utf16("files.L01"), 0L, 512, Utf16(""),
				Utf16(""), Utf16(""), (byte) 0, Utf16(""), Utf16(""), 0L, Utf16(""), Utf16(""))[0]);
		Send("L01CD", "docs", 0L, 0L, 0L);
		assertEquals(true, Send("L01CDE", "docs")[0]);
		Send("L01CF", "docs/a.txt", 0L, 0L, 0L);
		assertEquals(0, Quick("L01WF", "int", "docs/a.txt", "hello world".getBytes(StandardCharsets.US_ASCII), 0L)[0]);
		assertEquals(11L, Send("L01GFS", "docs/a.txt")[0]);
		Send("L01SHF", "docs/a.txt", "5eb63bbbe01eeed093cb22bb8f5acdc3", "2aae6c35c94fcfb415dbe95f408b9ce91ee846ed");
		for (String removed : new String[] { "b.txt", "docs/c.txt" })
		{
			Send("L01CF", removed, 0L, 0L, 0L);
			Send("L01RF", removed);
			CommandPacket size = __Client.Send(new CommandPacket("L01GFS", (byte) 0, (byte) 3, (byte) 0, false, new Object[] { removed }));
			assertTrue(size.IsException(), () -> DesktopClient.Dump(size));
		}
		Send("CEWI");

		EWFImageFileDataSource l01 = EvidenceFile("files", EWFType.L01);
		L01LogicalFile file = l01.getLogical().GetRootDirectory().OpenFile("docs/a.txt");
		ByteBuffer read = ByteBuffer.allocate((int) file.Size());
		file.Read(read, 0);
		assertEquals("hello world", new String(read.array(), StandardCharsets.US_ASCII));
		assertThrows(L01Exception.class, () -> l01.getLogical().GetRootDirectory().OpenFile("b.txt"));
		assertThrows(L01Exception.class, () -> l01.getLogical().GetRootDirectory().OpenFile("docs/c.txt"));
	}

	private static Object[] Send(String token, Object... parameters) throws Exception
	{
		CommandPacket answer = __Client.Send(new CommandPacket(token, (byte) 0, (byte) 3, (byte) 0, false, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}

	private static Object[] Quick(String token, String reply, Object... parameters) throws Exception
	{
		CommandPacket command = new CommandPacket(token, (byte) 0, (byte) 3, (byte) 0, false, parameters);
		CommandPacket answer = __Client.SendQuick(command, reply == null ? null : reply.split(","));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}

	private static byte[] Utf16(String text)
	{
		return text.getBytes(StandardCharsets.UTF_16LE);
	}

	/** The E01 or L01 file base.E01/L01 on the exFAT partition (the GPT's first) of port 3's image file. */
	private static EWFImageFileDataSource EvidenceFile(String base, EWFType type) throws IOException
	{
		FileChannel image = new RandomAccessFile(RunningUnit.Image(3), "r").getChannel();
		ByteBuffer start = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		image.read(start, 1024 + 32);
		FsDirectory root = ExFatFileSystem.read(new BlockDevice()
		{
			public long getSize() throws IOException { return image.size(); }
			public void read(long offset, ByteBuffer dest) throws IOException { for (long at = offset; dest.hasRemaining(); at += image.read(dest, at)) { } }
			public void write(long offset, ByteBuffer src) { throw new UnsupportedOperationException(); }
			public void flush() { }
			public int getSectorSize() { return 512; }
			public void close() { }
			public boolean isClosed() { return false; }
			public boolean isReadOnly() { return true; }
			public Object deviceLock() { return this; }
		}, start.getLong(0), true).getRoot();
		return EWFFileFactory.INSTANCE.OpenExisting(new IDataSourceFactory()
		{
			public IDataSource Open(String extension) throws IOException
			{
				NodeFile file = (NodeFile) root.getEntry(base + "." + extension).getFile();
				file.setCached();
				file.readAllocatedChain();
				return new EWFExFatDataSource(file);
			}
			public IDataSource Create(String extension) { throw new UnsupportedOperationException(); }
			public void close() { }
		}, type, MaxSegmentSize.Unlimited.INSTANCE);
	}
}
