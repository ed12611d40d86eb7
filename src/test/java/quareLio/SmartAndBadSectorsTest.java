package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.SmartTableHolder;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SMART of a SATA disk (RSMART, SSTATUS, GSTH, GSAN, GSTMP) and bad-sector emulation (MFBAD, AFBAD,
 * DFBAD, CFBAD, STATFBAD) with reads through command 2, on a 64 MB image file behind SATA port 0 of
 * the program started through stubs/start, sent by the desktop client's stand-in.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SmartAndBadSectorsTest
{
	private static RunningUnit __Unit;
	private static DesktopClient __Client;
	private static byte[] __Sectors = new byte[8 * 512];

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(64L << 20);
		new Random(7).nextBytes(__Sectors);
		try (RandomAccessFile image = new RandomAccessFile(RunningUnit.Image(0), "rw"))
		{
			image.seek(98 * 512);
			image.write(__Sectors);
		}
		__Client = __Unit.Client();
		Send("IDC");
		Send("ID", ATADeviceLocation.dlMaster, 5000);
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

	private static Object[] Send(String token, Object... parameters) throws Exception
	{
		CommandPacket answer = __Client.Send(new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}

	/** Command 2: result, error register and data of a read of 4 sectors from lba. */
	private static Object[] Read(long lba) throws Exception
	{
		CommandPacket answer = __Client.SendQuick(new CommandPacket("2", (byte) 0, (byte) 0, (byte) 0, false,
				new Object[] { (byte) 0, lba, 4, (byte) 1, 5000, (byte) 0 }), "byte", "int", "long", "byte", "byte", "bytes");
		Object[] fields = answer.Parameters();
		return new Object[] { fields[0], fields[4], fields[5] };
	}

	@Test
	void smartOfTheSataDisk() throws Exception
	{
		String table = (String) Send("RSMART")[0];
		assertTrue(table.lines().anyMatch(line -> line.startsWith("194 ") && line.trim().endsWith("OK")), table);
		assertEquals(0, Send("SSTATUS")[0]);
		SmartTableHolder holder = (SmartTableHolder) Send("GSTH")[0];
		assertEquals(100, holder.SmartNormalizedValues()[5]);
		assertEquals(16, holder.SmartThresholds()[1]);
		assertFalse(((String) Send("GSAN", 194)[0]).isEmpty());
		byte[] history = (byte[]) Send("GSTMP")[0];
		// the latest entry of the SCT temperature history is the temperature attribute's current value
		assertEquals(holder.SmartRawValues()[194] & 0xFF, history[34 + history[32]]);
	}

	@Test
	void markedSectorsFailToReadUntilCleared() throws Exception
	{
		Send("MFBAD", new long[] { 100 }, new long[] { 103 }, new boolean[] { false }, new long[] { 0 }, new boolean[] { false },
				new byte[] { 0x40 });
		Send("AFBAD");
		assertEquals(true, Send("STATFBAD")[0]);
		assertArrayEquals(new Object[] { (byte) 1, (byte) 0x40, new byte[0] }, Read(98));
		Send("DFBAD");
		assertEquals(false, Send("STATFBAD")[0]);
		assertArrayEquals(Arrays.copyOf(__Sectors, 2048), (byte[]) Read(98)[2]);
		Send("AFBAD");
		assertEquals((byte) 1, Read(101)[0]);
		Send("CFBAD");
		assertEquals(false, Send("STATFBAD")[0]);
		assertArrayEquals(Arrays.copyOfRange(__Sectors, 1536, 3584), (byte[]) Read(101)[2]);
	}
}
