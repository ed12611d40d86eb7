package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import MeltaNix.Imaging.Settings;
import com.google.gson.Gson;
import desktopClient.DesktopClient;
import desktopClient.ImagingCallBacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Imaging control and analysis on the way over TCP, port 0 imaged to port 3 through the desktop
 * client's stand-in: the MD5 state taken while imaging (SGCCS, finished by CCSTHR) and a JPEG
 * header found at its sector (F_SF_R); a job paused (IPAUSE) stays where it is and stops (IBS)
 * with LBAs left.
 */
class ImagingAnalysisTest
{
	private static final int SIZE = 16 << 20;
	private static final long LAST = SIZE / 512 - 1;
	private static final long JPEG_LBA = 1000;
	/** Signature tree (DataMining.SignatureFinder's format): FF D8 FF is signature 5. */
	private static final String TREE = "[-1,-1,-1,-1,1,0,0,0,-1,-1,-1,-1,-1,1,0,0,0,-40,-1,-1,-1,-1,1,0,0,0,-1,5,0,0,0,0,0,0,0]";
	private static RunningUnit __Unit;
	private static byte[] __Source = new byte[SIZE];

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(SIZE, 0, 0, SIZE);
		new Random(13).nextBytes(__Source);
		System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0 }, 0, __Source, (int) JPEG_LBA * 512, 4);
		try (RandomAccessFile file = new RandomAccessFile(RunningUnit.Image(0), "rw"))
		{
			file.write(__Source);
		}
	}

	@AfterAll
	static void Exit() throws Exception
	{
		if (__Unit != null)
		{
			__Unit.close();
		}
	}

	private static ImagingCallBacks StartImaging(DesktopClient client, int blockSize) throws Exception
	{
		Settings settings = new Gson().fromJson("{\"__SourceStringId\":\"0,0,0\",\"__TargetStringIdList\":[\"0,3,0\"],"
				+ "\"__Passes\":[{\"__Timeout\":5000,\"__MaxBlockSize\":" + blockSize + ",\"__IOMode\":\"DMA\"}],\"__ErrorActions\":[],"
				+ "\"__EndLba\":" + LAST + ",\"__HashTypeMask\":1,\"__HashLinear\":true,\"__HashEndLba\":" + LAST + ","
				+ "\"__AnalyseSignatures\":true,\"__SignatureTree\":" + TREE + "}", Settings.class);
		client.Send(new CommandPacket("IDC", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
		for (byte channel : new byte[] { 0, 3 })
		{
			client.Send(new CommandPacket("ID", (byte) 0, channel, (byte) 0, false, new Object[] { ATADeviceLocation.dlMaster, 5000 }));
		}
		client.Send(new CommandPacket("IP", (byte) 0, (byte) 0, (byte) 0, false, new Object[] { settings }));
		ImagingCallBacks callBacks = client.AnswerImaging(0, LAST);
		client.Send(new CommandPacket("SI", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
		return callBacks;
	}

	/** The quick reply's bytes after the base data, little-endian. */
	private static ByteBuffer Quick(DesktopClient client, String token) throws Exception
	{
		CommandPacket reply = client.SendQuick(new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, new Object[0]), (String[]) null);
		return ByteBuffer.wrap((byte[]) reply.Parameters()[0]).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void hashesAndFindsSignaturesOnTheWay() throws Exception
	{
		try (DesktopClient client = __Unit.Client())
		{
			StartImaging(client, 256).WaitFor("IF");
			ByteBuffer state = Quick(client, "SGCCS");
			assertEquals(LAST, state.getLong());
			assertEquals(1, state.get());
			int type = state.get();
			byte[] md5State = new byte[state.get() & 0xFF];
			state.get(md5State);
			CommandPacket digest = client.Send(new CommandPacket("CCSTHR", (byte) 0, (byte) 0, (byte) 0, false, new Object[] { type, md5State }));
			assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(__Source)), digest.Parameters()[0]);

			ByteBuffer signatures = Quick(client, "F_SF_R");
			assertEquals(1, signatures.getInt());
			assertEquals(JPEG_LBA, signatures.getLong());
			assertEquals(5, signatures.getInt());
		}
	}

	@Test
	@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void pausesAndStops() throws Exception
	{
		try (DesktopClient client = __Unit.Client())
		{
			ImagingCallBacks callBacks = StartImaging(client, 16);
			client.Send(new CommandPacket("IPAUSE", (byte) 0, (byte) 0, (byte) 0, false, new Object[] { true }));
			long paused = Quick(client, "SGCCS").getLong();
			Thread.sleep(1000);
			assertEquals(paused, Quick(client, "SGCCS").getLong());
			client.Send(new CommandPacket("IBS", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
			callBacks.WaitFor("IF");
			assertTrue(callBacks.Left() > 0, () -> Arrays.toString(new long[] { paused, callBacks.Left() }));
		}
	}
}
