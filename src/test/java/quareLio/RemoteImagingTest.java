package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.io.RandomAccessFile;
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

/**
 * Imaging over TCP to a remote target: the unit sends the source's blocks (SATA port 0) over the
 * large-data sockets and asks the client to write them (WRT); the client's stand-in writes them into
 * a local file at their offsets.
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
}
