package quareLio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The NVMe drive's jobs (ID, read 2, write 9, GVIDNVME, START_SNVM, GNVMSL) through the desktop
 * client's stand-in, on a running unit (stubs/start) with a 4 MB image file of random bytes as the
 * NVMe namespace (NVME_DRIVE0, stubs/native/NVMe.c); the NVMe controller is IDC's controller 2.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class NvmeJobsTest
{
	@Test
	void identifiesReadsWritesAndSanitizesTheNvmeDrive() throws Exception
	{
		File image = new File("target/unit-images/nvme0.img").getAbsoluteFile();
		image.getParentFile().mkdirs();
		byte[] bytes = new byte[4 << 20];
		new Random(1).nextBytes(bytes);
		Files.write(image.toPath(), bytes);
		try (RunningUnit unit = new RunningUnit("NVME_DRIVE0", image); DesktopClient client = unit.Client())
		{
			client.Send(Command("IDC"));
			// the status registers before the drive is identified: all zero
			assertArrayEquals(new byte[5], (byte[]) client.Send(Command("GNVMSR")).Parameters()[0]);
			assertEquals(ATAIdentifyStatus.idsDiskDetected, client.Send(Command("ID", ATADeviceLocation.dlMaster, 5000)).Parameters()[0]);
			assertEquals(0x144dL, client.Send(Command("GVIDNVME")).Parameters()[0]);
			CommandPacket read = client.SendQuick(Command("2", (byte) 0, 1000L, 8, (byte) 1, 5000, (byte) 0),
					"byte", "int", "long", "byte", "byte", "bytes");
			assertArrayEquals(Arrays.copyOfRange(bytes, 1000 * 512, 1008 * 512), (byte[]) read.Parameters()[5]);
			// a verify of the whole 4 MiB drive, past the disk's 2 MiB read buffer
			assertEquals("ataOk", String.valueOf(client.Send(Command("RVERIFY", 0L, (short) 8192, 5000, true)).Parameters()[0]));
			byte[] sectors = new byte[1024];
			Arrays.fill(sectors, (byte) 0xab);
			client.SendQuick(Command("9", sectors, 10L, 2), "enum", "int");
			assertArrayEquals(sectors, Arrays.copyOfRange(Files.readAllBytes(image.toPath()), 5120, 6144));

			// sanitize by overwrite: every 32-bit word is the pattern; the log says completed
			assertEquals(true, client.Send(Command("START_SNVM", (byte) 3, 0x12345678)).Parameters()[0]);
			assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, Arrays.copyOfRange(Files.readAllBytes(image.toPath()), 4096, 4100));
			assertEquals(1, ((byte[]) client.Send(Command("GNVMSL")).Parameters()[0])[2]);
		}
	}

	private static CommandPacket Command(String token, Object... parameters)
	{
		return new CommandPacket(token, (byte) 2, (byte) 0, (byte) 0, false, parameters);
	}
}
