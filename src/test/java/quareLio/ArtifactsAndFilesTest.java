package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Common.Enums.ProcessWithFilesType;
import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The artifact search (VRE, AFS, AFFR, AFFA) and the files processing (START_, SUSPEND_, RESUME_,
 * STOP_FILE_PROCESS, SEND_FILE_RANGES_FILE_PROCESS, F_FILE_PROCESS) through the desktop client's
 * stand-in on the running program, with an 8 MB image of random bytes behind SATA port 0 into which
 * a keyword, a card number, a JPEG Exif header with GPS and a BIP39 phrase are written.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ArtifactsAndFilesTest
{
	private static final int SECTORS = 16384;
	private static final byte[] IMAGE = new byte[SECTORS * 512];
	private static RunningUnit __Unit;
	private static DesktopClient __Client;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(IMAGE.length);
		new Random(11).nextBytes(IMAGE);
		Put(1_000_003, " NEEDLE ".getBytes(StandardCharsets.US_ASCII));
		Put(2_000_005, " 4111111111111111 ".getBytes(StandardCharsets.US_ASCII));
		// 5 bytes into the search's second 2 MiB block
		Put(2_097_156, " SOMTOKEN ".getBytes(StandardCharsets.US_ASCII));
		// SOI, APP1, Exif; TIFF (little-endian): IFD0 with the GPS IFD pointer, the GPS IFD (N, 48/51/30; E, 2/17/40)
		ByteBuffer exif = ByteBuffer.allocate(140).order(ByteOrder.LITTLE_ENDIAN);
		exif.put(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0, (byte) 136 }).put("Exif\0\0II*\0".getBytes(StandardCharsets.US_ASCII));
		exif.putInt(8).putShort((short) 1).putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(26).putInt(0).putShort((short) 4);
		exif.putShort((short) 1).putShort((short) 2).putInt(2).putInt('N').putShort((short) 2).putShort((short) 5).putInt(3).putInt(80);
		exif.putShort((short) 3).putShort((short) 2).putInt(2).putInt('E').putShort((short) 4).putShort((short) 5).putInt(3).putInt(104).putInt(0);
		for (int value : new int[] { 48, 1, 51, 1, 30, 1, 2, 1, 17, 1, 40, 1 })
		{
			exif.putInt(value);
		}
		Put(3_001_088, exif.array());
		Put(4_000_010, " abandon ability able about above absent absorb abstract absurd abuse access accident ".getBytes(StandardCharsets.US_ASCII));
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

	/** Each artifact is found at the offset it was written to; VRE names the regex that does not compile. */
	@Test
	void findsEachArtifactAtItsOffset() throws Exception
	{
		Object[] invalid = __Client.SendQuick(Command("VRE", 2, "4[0-9]{15}", "(x"), "int", "int", "str").Parameters();
		assertEquals(1, invalid[0]);
		assertEquals(1, invalid[1]);

		__Client.Send(Command("AFS", 0L, SECTORS - 1L, new String[] { "4[0-9]{15}" }, new String[] { "SOMTOKEN" }, new String[] { "NEEDLE" },
				new int[] { 0 }, true, true, 5000));
		Map<Byte, Object> found = new HashMap<>();
		long sectors = 0;
		ByteBuffer packet;
		do
		{
			Thread.sleep(200);
			byte[] results = (byte[]) __Client.SendQuick(Command("AFFR"), (String[]) null).Parameters()[0];
			sectors += ByteBuffer.wrap(results, results.length - 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
			packet = ByteBuffer.wrap((byte[]) __Client.SendQuick(Command("AFFA"), (String[]) null).Parameters()[0]).order(ByteOrder.LITTLE_ENDIAN);
			int count = packet.getInt();
			packet.get();
			for (int i = 0; i < count; i++)
			{
				// type, then: regex number, end, 102 bytes around it; start, length, charset, bytes; start,
				// latitude, longitude; regex number, start, length, bytes; start, length, bytes
				byte type = packet.get();
				if (type == 0 || type == 3)
				{
					packet.getShort();
				}
				found.put(type, type == 2 ? packet.getLong() + "," + packet.getDouble() + "," + packet.getDouble() : (Object) packet.getLong());
				int skip = type == 0 ? 102 : type == 1 ? packet.getShort() + 1 : type == 3 ? packet.getInt() : type == 4 ? packet.getShort() : 0;
				packet.position(packet.position() + skip);
			}
		}
		while (packet.get(4) == 0);
		assertEquals(SECTORS, sectors);
		assertEquals(0, __Client.Send(Command("F_FILE_PROCESS")).Parameters().length, "files flushed while the search is the worker");
		assertEquals(2_000_022L, found.get((byte) 0), "regex: end of the card number");
		assertEquals(1_000_004L, found.get((byte) 1), "keyword");
		assertEquals("3001088," + (48 + 51 / 60.0 + 30 / 3600.0) + "," + (2 + 17 / 60.0 + 40 / 3600.0), found.get((byte) 2), "Exif GPS");
		assertEquals(4_000_011L, found.get((byte) 4), "BIP39");
		assertEquals(2_097_157L, found.get((byte) 3), "start-of-match regex across a block start");
	}

	/**
	 * Files given by their ranges are hashed (MD5) once the process is resumed, each file to its size;
	 * an empty file (no extents) between them gives no result and does not hold up the next.
	 */
	@Test
	void hashesFilesByTheirRanges() throws Exception
	{
		__Client.Send(Command("START_FILE_PROCESS", ProcessWithFilesType.CalculateHash, 1, 0));
		__Client.Send(Command("SUSPEND_FILE_PROCESS"));
		__Client.Send(Command("SEND_FILE_RANGES_FILE_PROCESS", 1, 1500L, 1953L, 3L, 0, 0L, 2, 1024L, 3906L, 1L, 7812L, 1L));
		Thread.sleep(500);
		assertEquals(0, __Client.Send(Command("F_FILE_PROCESS")).Parameters().length);
		__Client.Send(Command("RESUME_FILE_PROCESS"));
		Object[] files;
		do
		{
			Thread.sleep(200);
			files = __Client.Send(Command("F_FILE_PROCESS")).Parameters();
		}
		while (files.length == 0);
		__Client.Send(Command("STOP_FILE_PROCESS"));
		byte[] second = Arrays.copyOf(Arrays.copyOfRange(IMAGE, 3906 * 512, 3907 * 512), 1024);
		System.arraycopy(IMAGE, 7812 * 512, second, 512, 512);
		assertEquals(Arrays.asList(1, 2, 1953L, 1500L, false, "Checksum", Md5(Arrays.copyOfRange(IMAGE, 1953 * 512, 1953 * 512 + 1500)),
				3906L, 1024L, false, "Checksum", Md5(second)), Arrays.asList(Arrays.stream(files).map(f -> f instanceof Enum ? f.toString() : f).toArray()));
	}

	private static void Put(int offset, byte[] bytes)
	{
		System.arraycopy(bytes, 0, IMAGE, offset, bytes.length);
	}

	private static String Md5(byte[] bytes) throws Exception
	{
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
	}

	private static CommandPacket Command(String token, Object... parameters)
	{
		return new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters);
	}
}
