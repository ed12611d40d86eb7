package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.Enums.IntermediateType;
import FileSystems.EWFExFatFile.EWFExFatDataSource;
import FileSystems.ExFat.Format.GPTPartitionEntry;
import MeltaNix.Imaging.Settings;
import com.google.gson.Gson;
import common.dataSources.IDataSource;
import common.dataSources.IDataSourceFactory;
import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.exfat.ExFatFileSystem;
import de.zalteno.fs.exfat.NodeFile;
import desktopClient.DesktopClient;
import desktopClient.ImagingCallBacks;
import imageFiles.ewf.EWFFileFactory;
import imageFiles.ewf.EWFImageFileDataSource;
import imageFiles.ewf.MaxSegmentSize;
import imageFiles.ewf.enums.EWFType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Imaging over TCP through the desktop client's stand-in to files on the exFAT target (FDEF, then SCM
 * FileOnMasterDevice on port 3): a raw image file (COPFOT), an E01 and an L01 (CEWFOT), each named in
 * __TargetStringIdList as "0,3,0,[NAME]"; each reads back from port 3's image file equal to the source
 * (the L01's media data, where the imaging writes as into an E01). The raw file, not preallocated, is
 * imaged from LBA 2048 on: the unit fills the sectors before it with zeros, telling the client (NGP).
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ImagingToFilesTest
{
	private static final int SIZE = 8 << 20;
	private static final long TARGET_SIZE = 512L << 20;
	private static RunningUnit __Unit;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(SIZE, 0, 0, TARGET_SIZE);
	}

	@AfterAll
	static void Exit() throws Exception
	{
		if (__Unit != null)
		{
			__Unit.close();
		}
	}

	@Test
	void imagesTheSourceToARawFileAnE01AndAnL01() throws Exception
	{
		byte[] source = new byte[SIZE];
		new Random(18).nextBytes(source);
		try (RandomAccessFile file = new RandomAccessFile(RunningUnit.Image(0), "rw"))
		{
			file.write(source);
		}
		try (DesktopClient client = __Unit.Client())
		{
			Send(client, "IDC", 0);
			Send(client, "ID", 0, ATADeviceLocation.dlMaster, 5000);
			Send(client, "ID", 3, ATADeviceLocation.dlMaster, 5000);
			assertEquals(true, Send(client, "FDEF", 3, "TARGET", 65536, 0L, null)[0]);
			Send(client, "SCM", 3, ChannelMode.FileOnMasterDevice);
			assertEquals(ExFatFileCreationResult.OK, Quick(client, "COPFOT", Utf16("image.img"), 0L, false, 512));
			Image(client, "image.img", 2048, 0);
		}
		// a new connection: the last one's call-back readers stay on its sockets
		try (DesktopClient client = __Unit.Client())
		{
			assertEquals(ExFatFileCreationResult.OK, Quick(client, "CEWFOT", Utf16("case.E01"), 0L, 512, Utf16("C-1"),
					Utf16("Examiner"), Utf16("EV-7"), (byte) 0, Utf16(""), Utf16(""), 0L, Utf16(""), Utf16("")));
			Image(client, "case.E01", 0, 1);
		}
		try (DesktopClient client = __Unit.Client())
		{
			assertEquals(ExFatFileCreationResult.OK, Quick(client, "CEWFOT", Utf16("files.L01"), 0L, 512, Utf16(""), Utf16(""),
					Utf16(""), (byte) 0, Utf16(""), Utf16(""), 0L, Utf16(""), Utf16("")));
			Image(client, "files.L01", 0, 0);
		}
		try (FileChannel image = new RandomAccessFile(RunningUnit.Image(3), "r").getChannel())
		{
			ExFatFileSystem exFat = ExFatFileSystem.read(new ImageDevice(image),
					GPTPartitionEntry.ExFat((TARGET_SIZE >> 9) - 1).StartingLba(), true);
			ByteBuffer raw = ByteBuffer.allocate(SIZE);
			File(exFat, "image.img").read(0, raw, SIZE);
			byte[] fromLba2048 = source.clone();
			Arrays.fill(fromLba2048, 0, 2048 * 512, (byte) 0);
			assertArrayEquals(fromLba2048, raw.array());
			for (EWFType type : new EWFType[] { EWFType.E01, EWFType.L01 })
			{
				String name = type == EWFType.E01 ? "case." : "files.";
				EWFImageFileDataSource ewf = EWFFileFactory.INSTANCE.OpenExisting(new IDataSourceFactory()
				{
					public IDataSource Open(String extension) throws IOException { return new EWFExFatDataSource(File(exFat, name + extension)); }
					public IDataSource Create(String extension) { throw new UnsupportedOperationException(); }
					public void close() { }
				}, type, MaxSegmentSize.Unlimited.INSTANCE);
				ByteBuffer read = ByteBuffer.allocate((int) Math.min(ewf.Size(), SIZE));
				ewf.Read(read, 0);
				assertArrayEquals(source, read.array(), type.toString());
			}
		}
	}

	/**
	 * IP from LBA first to the end with the file on port 3 as the target (hashTypes: the hashes on the
	 * way, 1 MD5; an L01 takes none), SI, and the client answering the calls back until IF.
	 */
	private static void Image(DesktopClient client, String name, long first, int hashTypes) throws Exception
	{
		long last = SIZE / 512 - 1;
		Settings settings = new Gson().fromJson("{\"__SourceStringId\":\"0,0,0\",\"__TargetStringIdList\":[\"0,3,0,[" + name + "]\"],"
				+ "\"__Passes\":[{\"__Timeout\":5000,\"__MaxBlockSize\":256,\"__IOMode\":\"DMA\"}],\"__ErrorActions\":[],"
				+ "\"__StartLba\":" + first + ",\"__EndLba\":" + last + ",\"__HashTypeMask\":" + hashTypes + ",\"__HashLinear\":true,\"__HashEndLba\":" + last + "}", Settings.class);
		Send(client, "IP", 0, settings);
		ImagingCallBacks callBacks = client.AnswerImaging(first, last);
		Send(client, "SI", 0);
		CommandPacket finished = callBacks.WaitFor("IF");
		assertEquals(IntermediateType.None, finished.Parameters()[0], () -> DesktopClient.Dump(finished));
	}

	private static Object[] Send(DesktopClient client, String token, int channel, Object... parameters) throws Exception
	{
		CommandPacket answer = client.Send(new CommandPacket(token, (byte) 0, (byte) channel, (byte) 0, false, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}

	/** A quick command on port 3 whose reply is one enum. */
	private static Object Quick(DesktopClient client, String token, Object... parameters) throws Exception
	{
		CommandPacket answer = client.SendQuick(new CommandPacket(token, (byte) 0, (byte) 3, (byte) 0, false, parameters), new String[] { "enum" });
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters()[0];
	}

	private static byte[] Utf16(String text)
	{
		return text.getBytes(StandardCharsets.UTF_16LE);
	}

	private static NodeFile File(ExFatFileSystem exFat, String name) throws IOException
	{
		NodeFile file = (NodeFile) exFat.getRoot().getEntry(name).getFile();
		file.setCached();
		file.readAllocatedChain();
		return file;
	}

	/** The image file as the exFAT reader's device. */
	private record ImageDevice(FileChannel Image) implements BlockDevice
	{
		public long getSize() throws IOException { return Image.size(); }
		public void read(long offset, ByteBuffer dest) throws IOException { for (long at = offset; dest.hasRemaining(); at += Image.read(dest, at)) { } }
		public void write(long offset, ByteBuffer src) { throw new UnsupportedOperationException(); }
		public void flush() { }
		public int getSectorSize() { return 512; }
		public void close() { }
		public boolean isClosed() { return false; }
		public boolean isReadOnly() { return true; }
		public Object deviceLock() { return this; }
	}
}
