package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The media scan (MS_START, MS_FR, MS_END) and the writes (9; START_WW, PBIWQ, FLUSH_WW_RES, STOP_WW)
 * through the desktop client's stand-in on the running program, with 64 MB image files behind SATA
 * ports 0 and 3.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MediaScanAndWriteTest
{
	private static final long SECTORS = 64L << 11;
	private static RunningUnit __Unit;
	private static DesktopClient __Client;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(SECTORS * 512, 0, 0, SECTORS * 512);
		__Client = __Unit.Client();
		Send("IDC", 0);
		Send("ID", 0, ATADeviceLocation.dlMaster, 5000);
		Send("ID", 3, ATADeviceLocation.dlMaster, 5000);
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

	/** Scans across the disk's end: one good 2048-sector block, an error on the 128 sectors past it, then the end mark. */
	@Test
	void mediaScanReportsEachBlockWithItsResult() throws Exception
	{
		long start = SECTORS - 2048;
		Quick("MS_START", 0, start, start + 2175, (byte) 0, 5000);
		List<long[]> blocks = new ArrayList<>();
		while (blocks.isEmpty() || blocks.get(blocks.size() - 1)[2] != 0)
		{
			// per block: result ordinal (short), LBA (long), sectors (int), time (long), feature (int)
			ByteBuffer reply = Quick("MS_FR", 0);
			for (int i = reply.getInt(); i > 0; i--)
			{
				blocks.add(new long[] { reply.getShort(), reply.getLong(), reply.getInt(), reply.getLong(), reply.getInt() });
			}
		}
		Quick("MS_END", 0);
		assertEquals("[0, " + start + ", 2048] [1, " + SECTORS + ", 128] [0, " + (start + 2176) + ", 0]",
				blocks.stream().map(b -> "[" + b[0] + ", " + b[1] + ", " + b[2] + "]").reduce((a, b) -> a + " " + b).get());
	}

	/** 9 writes at once, the write worker from its queue; each block lands at its LBA in the image file. */
	@Test
	void writtenBlocksLandAtTheirLBA() throws Exception
	{
		byte[] first = new byte[1024];
		byte[] second = new byte[2048];
		new Random(4).nextBytes(first);
		new Random(5).nextBytes(second);
		CommandPacket written = __Client.SendQuick(new CommandPacket("9", (byte) 0, (byte) 3, (byte) 0, false,
				new Object[] { first, 10L, 2 }), "enum", "int");
		assertEquals("Ok 1024", written.Parameters()[0] + " " + written.Parameters()[1], () -> DesktopClient.Dump(written));

		Send("START_WW", 3);
		Quick("PBIWQ", 3, second, 300L, 4);
		List<String> results = new ArrayList<>();
		while (results.isEmpty())
		{
			// per block: result ordinal (short), LBA (long), two ints
			ByteBuffer reply = Quick("FLUSH_WW_RES", 3);
			for (int i = reply.getInt(); i > 0; i--)
			{
				results.add(reply.getShort() + "@" + reply.getLong());
				reply.position(reply.position() + 8);
			}
		}
		Send("STOP_WW", 3);
		assertEquals(List.of("0@300"), results);
		assertArrayEquals(first, Image(3, 10, 2));
		assertArrayEquals(second, Image(3, 300, 4));
	}

	private static byte[] Image(int port, long lba, int count) throws Exception
	{
		try (RandomAccessFile file = new RandomAccessFile(RunningUnit.Image(port), "r"))
		{
			byte[] data = new byte[count * 512];
			file.seek(lba * 512);
			file.readFully(data);
			return data;
		}
	}

	private static CommandPacket Send(String token, int channel, Object... parameters) throws Exception
	{
		CommandPacket answer = __Client.Send(new CommandPacket(token, (byte) 0, (byte) channel, (byte) 0, false, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer;
	}

	/** A quick command; its reply's fields as bytes in the order the unit wrote them. */
	private static ByteBuffer Quick(String token, int channel, Object... parameters) throws Exception
	{
		CommandPacket answer = __Client.SendQuick(new CommandPacket(token, (byte) 0, (byte) channel, (byte) 0, false, parameters),
				(String[]) null);
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return ByteBuffer.wrap((byte[]) answer.Parameters()[0]).order(ByteOrder.LITTLE_ENDIAN);
	}
}
