package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.RandomAccessFile;
import java.nio.file.Files;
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

/**
 * Imaging over TCP through the desktop client's stand-in, which answers the unit's calls back
 * (find next block, block processed...): the source disk on SATA port 0 imaged to the target on
 * port 3, with MD5 on the way.
 */
class ImagingTest
{
	private static final int SIZE = 16 << 20;
	private static RunningUnit __Unit;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(SIZE, 0, 0, SIZE);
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
	void imagesTheSourceToTheTarget() throws Exception
	{
		byte[] source = new byte[SIZE];
		new Random(11).nextBytes(source);
		try (RandomAccessFile file = new RandomAccessFile(RunningUnit.Image(0), "rw"))
		{
			file.write(source);
		}
		long last = SIZE / 512 - 1;
		Settings settings = new Gson().fromJson("{\"__SourceStringId\":\"0,0,0\",\"__TargetStringIdList\":[\"0,3,0\"],"
				+ "\"__Passes\":[{\"__Timeout\":5000,\"__MaxBlockSize\":256,\"__IOMode\":\"DMA\"}],\"__ErrorActions\":[],"
				+ "\"__EndLba\":" + last + ",\"__HashTypeMask\":1,\"__HashLinear\":true,\"__HashEndLba\":" + last + "}", Settings.class);
		try (DesktopClient client = __Unit.Client())
		{
			client.Send(new CommandPacket("IDC", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
			for (byte channel : new byte[] { 0, 3 })
			{
				client.Send(new CommandPacket("ID", (byte) 0, channel, (byte) 0, false, new Object[] { ATADeviceLocation.dlMaster, 5000 }));
			}
			client.Send(new CommandPacket("IP", (byte) 0, (byte) 0, (byte) 0, false, new Object[] { settings }));
			ImagingCallBacks callBacks = client.AnswerImaging(0, last);
			client.Send(new CommandPacket("SI", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
			CommandPacket finished = callBacks.WaitFor("IF");
			assertEquals(IntermediateType.None, finished.Parameters()[0], () -> DesktopClient.Dump(finished));
		}
		assertArrayEquals(source, Files.readAllBytes(RunningUnit.Image(3).toPath()));
	}
}
