package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import Common.Enums.FillType;
import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.CompareMethod;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The erase/fill jobs (START_FE, F_FE_R, STOP_FE, SEWP, CBWP, C_FE_B) and the compare jobs
 * (START_COMP, F_COMP_R, STOP_COMP) through the desktop client's stand-in on the running program,
 * checked against the image files behind SATA ports 0, 3 and 4.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EraseAndCompareJobsTest
{
	private static RunningUnit __Unit;
	private static DesktopClient __Client;

	@BeforeAll
	static void Start() throws Exception
	{
		// Erase on port 3; compare port 0 with port 4 (a stopped compare leaves an abort pending on its disks).
		__Unit = new RunningUnit(8L << 20, 0, 0, 1L << 30, 8L << 20);
		__Client = __Unit.Client();
		Send("IDC", 0);
		for (int port : new int[] { 0, 3, 4 }) Send("ID", port, ATADeviceLocation.dlMaster, 5000);
	}

	@AfterAll
	static void Stop() throws Exception
	{
		if (__Unit != null)
		{
			__Client.close();
			__Unit.close();
		}
	}

	@Test
	void erasedRangesReadBackAsTheirFill() throws Exception
	{
		long start = 100;
		for (FillType type : FillType.values())
		{
			Send("START_FE", 3, start, start + 99, type, "A55A");
			// F_FE_R: the write results, the last one an Ok at end + 1
			while (!FlushedFillResults().contains(start + 100)) Thread.sleep(20);
			for (long lba = start; lba < start + 100; lba++)
			{
				byte[] sector = Sector(3, lba);
				if (type == FillType.Pattern) assertArrayEquals(Pattern(0xa5, 0x5a), sector, type + " " + lba);
				else if (type == FillType.Random) assertFalse(Arrays.equals(new byte[512], sector), type + " " + lba);
				else assertArrayEquals(LbaSector(lba), sector, type + " " + lba);
			}
			start += 100;
		}
		// STOP_FE ends a fill of the whole 1 GB disk long before its last sector
		Send("START_FE", 3, 0L, (1L << 21) - 1, FillType.Pattern, "EE");
		Send("STOP_FE", 3);
		while (!FlushedFillResults().contains(1L << 21)) Thread.sleep(20);
		assertArrayEquals(new byte[512], Sector(3, (1L << 21) - 1));

		// SEWP writes from the channel's pattern buffer; CBWP compares with it; C_FE_B zeroes it.
		Write(3, 2050, Pattern(0xff));
		for (FillType type : new FillType[] { FillType.Pattern, FillType.LBANumber, FillType.NIST, FillType.DoD, FillType.Gost })
		{
			CommandPacket erased = __Client.SendQuick(Packet("SEWP", 3, (byte) 0, 2000L, 50, 512, (byte) type.ordinal(), "C3"), "byte", "int");
			assertEquals(Arrays.asList((byte) 0, 50 * 512), Arrays.asList(erased.Parameters()), () -> DesktopClient.Dump(erased));
			byte[] expected = type == FillType.NIST ? new byte[512] : type == FillType.LBANumber ? LbaSector(2049) : Pattern(0xc3);
			assertArrayEquals(expected, Sector(3, 2049), type.toString());
			assertEquals(-1L, Compare(2000, 50), type.toString());
			assertEquals(2050L, Compare(2000, 60), type.toString());
		}
		Send("C_FE_B", 3);
		assertEquals(2000L, Compare(2000, 50));
	}

	@Test
	void compareFindsTheOneChangedSector() throws Exception
	{
		byte[] data = new byte[4000 * 512];
		new java.util.Random(5).nextBytes(data);
		Write(0, 0, data);
		data[3210 * 512 + 100] ^= 1;
		Write(4, 0, data);
		assertEquals(List.of(1L, 3210L, 3210L, 0L), Compare(0, CompareMethod.Device, "", new byte[] { 0, 4, 0 }, 4000));

		for (long lba = 0; lba < 4000; lba++) Write(0, lba, LbaSector(lba));
		Write(0, 1234, Pattern(0x31));
		assertEquals(List.of(0L, 1234L, 1234L, 0L), Compare(0, CompareMethod.LBANumber, "", new byte[0], 4000));
		Write(0, 0, new byte[4000 * 512]);
		Write(0, 3999, Pattern(0x31));
		assertEquals(List.of(0L, 3999L, 3999L, 0L), Compare(0, CompareMethod.Pattern, "00", new byte[0], 4000));
	}

	// START_COMP over sectors 0 .. count - 1, F_COMP_R until every sector is compared, STOP_COMP: the records found.
	private static List<Long> Compare(int channel, CompareMethod method, String pattern, byte[] targets, long count) throws Exception
	{
		Send("START_COMP", channel, 0L, count - 1, method, pattern, targets, (short) 0);
		List<Long> records = new ArrayList<>();
		long compared = 0;
		while (compared < count)
		{
			// int value count, int error count, int recovery flag, the values: records of four, then per disk the sectors compared
			ByteBuffer reply = Reply(__Client.SendQuick(Packet("F_COMP_R", channel), (String[]) null));
			int values = reply.getInt(), disks = targets.length / 3 + 1;
			reply.getInt();
			reply.getInt();
			for (int i = 0; i < values; i++)
			{
				long value = reply.getLong();
				if (i < values - disks) records.add(value);
				else if (i == values - 1) compared += value;
			}
			Thread.sleep(20);
		}
		Send("STOP_COMP", channel);
		return records;
	}

	// The LBAs of F_FE_R's results on the target: int count, then short result, long LBA, int time, int 0 each.
	private static List<Long> FlushedFillResults() throws Exception
	{
		ByteBuffer reply = Reply(__Client.SendQuick(Packet("F_FE_R", 3), (String[]) null));
		List<Long> lbas = new ArrayList<>();
		for (int i = reply.getInt(); i > 0; i--)
		{
			assertEquals(0, reply.getShort(), "not Ok");
			lbas.add(reply.getLong());
			reply.getLong();
		}
		return lbas;
	}

	private static long Compare(long lba, long count) throws Exception
	{
		return (long) __Client.SendQuick(Packet("CBWP", 3, lba, count, 512, "C3"), "long").Parameters()[0];
	}

	private static CommandPacket Send(String token, int channel, Object... parameters) throws Exception
	{
		CommandPacket answer = __Client.Send(Packet(token, channel, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer;
	}

	private static CommandPacket Packet(String token, int channel, Object... parameters)
	{
		return new CommandPacket(token, (byte) 0, (byte) channel, (byte) 0, false, parameters);
	}

	private static ByteBuffer Reply(CommandPacket answer)
	{
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return ByteBuffer.wrap((byte[]) answer.Parameters()[0]).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] Pattern(int... bytes)
	{
		byte[] sector = new byte[512];
		for (int i = 0; i < sector.length; i++) sector[i] = (byte) bytes[i % bytes.length];
		return sector;
	}

	private static byte[] LbaSector(long lba)
	{
		byte[] digits = Long.toString(lba).getBytes();
		return Arrays.copyOf(digits, 512);
	}

	private static byte[] Sector(int port, long lba) throws Exception
	{
		byte[] sector = new byte[512];
		try (RandomAccessFile file = new RandomAccessFile(RunningUnit.Image(port), "r"))
		{
			file.seek(lba * 512);
			file.readFully(sector);
		}
		return sector;
	}

	private static void Write(int port, long lba, byte[] data) throws Exception
	{
		try (RandomAccessFile file = new RandomAccessFile(RunningUnit.Image(port), "rw"))
		{
			file.seek(lba * 512);
			file.write(data);
		}
	}
}
