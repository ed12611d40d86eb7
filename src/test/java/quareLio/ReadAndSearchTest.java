package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Common.Helper;
import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The read and hex view jobs (2, SVC, RVERIFY, GLSFHV, JSB, SB) and the hex search (START_HF,
 * FLUSH_HF_STATE, STOP_HF) through the desktop client's stand-in, on a running unit (stubs/start)
 * with a 8 MB image file of random bytes behind SATA port 0.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ReadAndSearchTest
{
	private static final int SECTORS = 16384;
	private static final byte[] IMAGE = new byte[SECTORS * 512];
	private static RunningUnit __Unit;
	private static DesktopClient __Client;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(IMAGE.length);
		new Random(1).nextBytes(IMAGE);
		try (RandomAccessFile file = new RandomAccessFile(RunningUnit.Image(0), "rw"))
		{
			file.write(IMAGE);
		}
		__Client = __Unit.Client();
		__Client.Send(Command("IDC"));
		__Client.Send(Command("ID", ATADeviceLocation.dlMaster, 5000));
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

	@Test
	void readsVerifiesAndShowsTheDisksSectors() throws Exception
	{
		CommandPacket read = __Client.SendQuick(Command("2", (byte) 0, 1000L, 8, (byte) IOMode.DMA.ordinal(), 5000, (byte) 0),
				"byte", "int", "long", "byte", "byte", "bytes");
		assertArrayEquals(Arrays.copyOfRange(IMAGE, 1000 * 512, 1008 * 512), (byte[]) read.Parameters()[5]);
		assertEquals("ataOk", String.valueOf(__Client.SendQuick(Command("SVC", ATADeviceLocation.dlMaster, 1000L, (short) 8), "enum", "long").Parameters()[0]));
		assertEquals("ataOk", String.valueOf(__Client.Send(Command("RVERIFY", 1000L, (short) 8, 5000, true)).Parameters()[0]));
		// past the end of the disk
		assertEquals("ataERR", String.valueOf(__Client.Send(Command("RVERIFY", SECTORS - 4L, (short) 8, 5000, true)).Parameters()[0]));

		// the hex viewer shows a sector that the artifacts search has read: its LBA, then its bytes
		__Client.Send(Command("AFS", 0L, SECTORS - 1L, new String[0], new String[0], new String[] { "NEEDLE" }, new int[] { 0 }, false, false, 5000));
		byte[] shown;
		do
		{
			shown = (byte[]) __Client.SendQuick(Command("GLSFHV"), (String[]) null).Parameters()[0];
		}
		while (Helper.ConvertToLong(Arrays.copyOf(shown, 8)) < 0);
		int lba = (int) Helper.ConvertToLong(Arrays.copyOf(shown, 8));
		assertArrayEquals(Arrays.copyOfRange(IMAGE, lba * 512, lba * 512 + 512), Arrays.copyOfRange(shown, 8, shown.length));

		assertEquals(1 << 20, ((byte[]) __Client.SendQuick(Command("JSB"), "bytes").Parameters()[0]).length);
		assertTrue(String.valueOf(__Client.Send(Command("SB")).Parameters()[0]).matches("(?s).*\\[\\d+/\\d+\\].*"));
	}

	@Test
	void findsAPatternForwardAndBackward() throws Exception
	{
		byte[] pattern = "NEEDLE-IN-THE-IMAGE".getBytes(StandardCharsets.US_ASCII);
		long offset = 3_000_123L;
		try (RandomAccessFile file = new RandomAccessFile(RunningUnit.Image(0), "rw"))
		{
			file.seek(offset);
			file.write(pattern);
		}
		System.arraycopy(pattern, 0, IMAGE, (int) offset, pattern.length);
		assertEquals(offset, Find(0L, true, pattern));
		assertEquals(offset, Find((long) IMAGE.length, false, pattern));
		__Client.Send(Command("STOP_HF"));
		assertEquals(false, __Client.Send(Command("FLUSH_HF_STATE")).Parameters()[1]);
	}

	/** Starts the hex search and returns the offset it finds. */
	private static Object Find(long start, boolean forward, byte[] pattern) throws Exception
	{
		__Client.Send(Command("START_HF", start, forward, pattern));
		Object[] state;
		do
		{
			Thread.sleep(100);
			state = __Client.Send(Command("FLUSH_HF_STATE")).Parameters();
		}
		while ((long) state[2] < 0 && (boolean) state[1]);
		return state[2];
	}

	private static CommandPacket Command(String token, Object... parameters)
	{
		return new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters);
	}
}
