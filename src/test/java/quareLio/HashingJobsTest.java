package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import Hashing.AbstractDigest;
import Hashing.HashType;
import Hashing.NativeDigest;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The hashing jobs through the desktop client's stand-in on a 64 MB disk of random bytes behind
 * SATA port 0: the linear hash of the whole disk, its hashes by segments and by the
 * ranges the client sends, the hash of a digest state, and the segmented verification stopped by
 * SW_WR; each digest equals that of the image file's bytes.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HashingJobsTest
{
	private static final long SECTORS = 64 << 11;
	private static RunningUnit __Unit;
	private static DesktopClient __Client;
	private static byte[] __Image;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(SECTORS * 512);
		__Image = new byte[(int) SECTORS * 512];
		new Random(6).nextBytes(__Image);
		Files.write(RunningUnit.Image(0).toPath(), __Image);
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

	@Test
	void hashesTheDiskItsSegmentsAndADigestState() throws Exception
	{
		Send("START_CALC_HASH", 0L, SECTORS - 1, HashType.htMD5, -1, "", (short) 2, 1500L, 5000,
				false, true, true, 16L << 20, false);
		assertArrayEquals(new String[] { Digest("MD5", 0, SECTORS) }, (String[]) Send("GET_CALC_HASH_CHECKSUM")[0]);
		byte[] results = (byte[]) __Client.SendQuick(Command("F_CALC_HASH_RES"), (String[]) null).Parameters()[0];
		assertEquals(SECTORS, ByteBuffer.wrap(results).order(ByteOrder.LITTLE_ENDIAN).getLong(results.length - 8));
		Object[] segments = Send("F_CALC_HASH_SEG", true);
		assertArrayEquals(new long[] { 0, 32768, 32768, 32768, 65536, 32768, 98304, 32768 }, (long[]) segments[0]);
		assertEquals(Digest("MD5", 98304, 32768), ((String[]) segments[1])[3]);

		Send("START_CALC_HASH", 0L, SECTORS - 1, HashType.htMD5, -1, "", (short) 2, 1500L, 5000,
				false, false, true, 2L << 20, true);
		__Client.Send(Command("SBOS", new long[] { 1000, 5000, 50000, 10000 }, true));
		Send("GET_CALC_HASH_CHECKSUM");
		Object[] ranges = Send("F_CALC_HASH_SEG", true);
		assertArrayEquals(new long[] { 1000, 5000, 50000, 10000 }, (long[]) ranges[0]);
		assertArrayEquals(new String[] { Digest("MD5", 1000, 5000), Digest("MD5", 50000, 10000) }, (String[]) ranges[1]);

		AbstractDigest digest = NativeDigest.INSTANCE.Create(HashType.htMD5, null);
		ByteBuffer image = ByteBuffer.allocateDirect(__Image.length).put(__Image);
		digest.UpdateByteBuffer(image, 0, __Image.length);
		assertEquals(Digest("MD5", 0, SECTORS), Send("CCSTHR", HashType.htMD5.ordinal(), digest.GetState().Bytes())[0]);
	}

	@Test
	void verifiesSegmentsUntilStopped() throws Exception
	{
		Send("START_VER_SEG_HASH", 0L, 32767L, HashType.htSHA256, (short) 2, 1500L, 5000);
		assertEquals(Digest("SHA-256", 0, 32768), Send("GET_VER_SEG_CHECKSUM")[0]);
		Send("ADD_SEG_TO_VER", 40000L, 49999L);
		assertEquals(Digest("SHA-256", 40000, 10000), Send("GET_VER_SEG_CHECKSUM")[0]);
		Send("SW_WR");
		// The stopped worker stays, so its checksums can be taken: the call waits for it to end.
		Send("GET_CALC_HASH_CHECKSUM");
	}

	private static CommandPacket Command(String token, Object... parameters)
	{
		return new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters);
	}

	private static Object[] Send(String token, Object... parameters) throws Exception
	{
		CommandPacket answer = __Client.Send(Command(token, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}

	private static String Digest(String algorithm, long lba, long count) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		digest.update(Arrays.copyOfRange(__Image, (int) lba * 512, (int) (lba + count) * 512));
		return HexFormat.of().formatHex(digest.digest());
	}
}
