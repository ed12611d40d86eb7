package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IntermediateType;
import MeltaNix.Imaging.Settings;
import com.google.gson.Gson;
import desktopClient.DesktopClient;
import desktopClient.ImagingCallBacks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Imaging over TCP to a remote target: the unit sends the source's blocks (SATA port 0) over the
 * large-data sockets and asks the client to write them (WRT); the client's stand-in writes them into
 * a local file at their offsets, also when they come compressed (SWITCH_COMPRESSION). A device of the
 * client mapped with MCD is read by the unit through the client (RCD), here by an artifact search.
 */
class RemoteImagingTest
{
	private static final int SIZE = 4 << 20;
	private static RunningUnit __Unit;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(SIZE);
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
	@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void imagesTheSourceRangeIntoTheClientsFile() throws Exception
	{
		byte[] source = new byte[SIZE];
		new Random(14).nextBytes(source);
		try (RandomAccessFile file = new RandomAccessFile(RunningUnit.Image(0), "rw"))
		{
			file.write(source);
		}
		File remote = new File(RunningUnit.Image(0).getParentFile(), "remote.img");
		remote.delete();
		Settings settings = new Gson().fromJson("{\"__SourceStringId\":\"0,0,0\",\"__TargetStringIdList\":[\"[remote.img]\"],"
				+ "\"__Passes\":[{\"__Timeout\":5000,\"__MaxBlockSize\":256,\"__IOMode\":\"DMA\"}],\"__ErrorActions\":[],"
				+ "\"__StartLba\":1000,\"__EndLba\":4999}", Settings.class);
		try (DesktopClient client = __Unit.Client())
		{
			client.Send(new CommandPacket("IDC", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
			client.Send(new CommandPacket("ID", (byte) 0, (byte) 0, (byte) 0, false, new Object[] { ATADeviceLocation.dlMaster, 5000 }));
			client.Send(new CommandPacket("IP", (byte) 0, (byte) 0, (byte) 0, false, new Object[] { settings }));
			ImagingCallBacks callBacks = client.AnswerImaging(1000, 4999, remote.getPath());
			client.Send(new CommandPacket("SI", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
			CommandPacket finished = callBacks.WaitFor("IF");
			assertEquals(IntermediateType.None, finished.Parameters()[0], () -> DesktopClient.Dump(finished));
		}
		byte[] written = Files.readAllBytes(remote.toPath());
		assertArrayEquals(Arrays.copyOfRange(source, 1000 * 512, 5000 * 512), Arrays.copyOfRange(written, 1000 * 512, written.length));
	}

	/** With compression switched on, the blocks that LZ4 shrinks come compressed and the client's file still equals the source. */
	@Test
	@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void imagesCompressedBlocksIntoTheClientsFile() throws Exception
	{
		byte[] source = new byte[SIZE];
		Random random = new Random(15);
		for (int offset = 0; offset < SIZE; offset += 2 * 131072)
		{
			byte[] block = new byte[131072];
			random.nextBytes(block);
			System.arraycopy(block, 0, source, offset, block.length);
		}
		Files.write(RunningUnit.Image(0).toPath(), source);
		File remote = new File(RunningUnit.Image(0).getParentFile(), "remote-compressed.img");
		remote.delete();
		Settings settings = new Gson().fromJson("{\"__SourceStringId\":\"0,0,0\",\"__TargetStringIdList\":[\"[remote-compressed.img]\"],"
				+ "\"__Passes\":[{\"__Timeout\":5000,\"__MaxBlockSize\":256,\"__IOMode\":\"DMA\"}],\"__ErrorActions\":[],"
				+ "\"__StartLba\":0,\"__EndLba\":8191}", Settings.class);
		try (DesktopClient client = __Unit.Client())
		{
			client.Send(new CommandPacket("IDC", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
			client.Send(new CommandPacket("ID", (byte) 0, (byte) 0, (byte) 0, false, new Object[] { ATADeviceLocation.dlMaster, 5000 }));
			client.Send(new CommandPacket("IP", (byte) 0, (byte) 0, (byte) 0, false, new Object[] { settings }));
			client.Send(new CommandPacket("SWITCH_COMPRESSION", (byte) 0, (byte) 0, (byte) 0, false, new Object[] { true }));
			ImagingCallBacks callBacks = client.AnswerImaging(0, 8191, remote.getPath());
			client.Send(new CommandPacket("SI", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
			CommandPacket finished = callBacks.WaitFor("IF");
			client.Send(new CommandPacket("SWITCH_COMPRESSION", (byte) 0, (byte) 0, (byte) 0, false, new Object[] { false }));
			assertEquals(IntermediateType.None, finished.Parameters()[0], () -> DesktopClient.Dump(finished));
			assertTrue(callBacks.CompressedBlocks() > 0);
		}
		assertArrayEquals(source, Files.readAllBytes(remote.toPath()));
	}

	/** An artifact search on a client device (controller 0xAA, mapped with MCD) finds a keyword at its offset in the client's file. */
	@Test
	@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void readsTheClientsDevice() throws Exception
	{
		byte[] device = new byte[1024 * 512];
		byte[] needle = "NEEDLE".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(needle, 0, device, 300 * 512 + 13, needle.length);
		File file = new File(RunningUnit.Image(0).getParentFile(), "client-device.img");
		Files.write(file.toPath(), device);
		try (DesktopClient client = __Unit.Client())
		{
			client.AnswerImaging(0, -1, null, file.getPath());
			client.Send(new CommandPacket("MCD", (byte) 0xAA, (byte) 0, (byte) 1, false, new Object[] { 512 }));
			client.Send(new CommandPacket("AFS", (byte) 0xAA, (byte) 0, (byte) 1, false, new Object[] { 0L, 1023L, new String[0],
					new String[0], new String[] { "NEEDLE" }, new int[] { 0 }, false, false, 5000 }));
			long found = -1;
			ByteBuffer packet;
			do
			{
				Thread.sleep(200);
				packet = ByteBuffer.wrap((byte[]) client.SendQuick(new CommandPacket("AFFA", (byte) 0xAA, (byte) 0, (byte) 1, false,
						new Object[0]), (String[]) null).Parameters()[0]).order(ByteOrder.LITTLE_ENDIAN);
				if (packet.getInt() > 0 && packet.get(5) == 1)
				{
					found = packet.getLong(6);
				}
			}
			while (packet.get(4) == 0);
			assertEquals(300 * 512 + 13, found);
		}
	}
}
