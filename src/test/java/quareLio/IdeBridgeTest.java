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
import DalmeTix.Enums.DataDirection;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The IDE bridge's disk (ID, read 2 over the bulk transport and through the task file, write 9,
 * RSMART, SSTATUS) through the desktop client's stand-in, on a running unit (stubs/start) with a 4 MB
 * image file of random bytes behind the bridge (IDE_BRIDGE_DISK0, stubs/native/IDEBridge.c); the
 * bridge is IDC's controller 3, the last.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class IdeBridgeTest
{
	@Test
	void identifiesReadsWritesAndAnswersSmartOnTheIdeDisk() throws Exception
	{
		File image = new File("target/unit-images/ide0.img").getAbsoluteFile();
		image.getParentFile().mkdirs();
		byte[] bytes = new byte[4 << 20];
		new Random(2).nextBytes(bytes);
		Files.write(image.toPath(), bytes);
		try (RunningUnit unit = new RunningUnit("IDE_BRIDGE_DISK0", image); DesktopClient client = unit.Client())
		{
			client.Send(Command("IDC"));
			Object[] identify = client.Send(Command("ID", ATADeviceLocation.dlMaster, 5000)).Parameters();
			assertEquals(ATAIdentifyStatus.idsDiskDetected, identify[0]);
			byte[] block = (byte[]) identify[1];
			byte[] model = Arrays.copyOfRange(block, 54, 94);   // two characters a word, the first in the high byte
			for (int i = 0; i < model.length; i += 2)
			{
				byte first = model[i + 1];
				model[i + 1] = model[i];
				model[i] = first;
			}
			assertEquals("IDE ide0.img", new String(model, "US-ASCII").trim());
			assertEquals(8192, (block[120] & 0xFF) | (block[121] & 0xFF) << 8 | (block[122] & 0xFF) << 16);

			// byte 1 of the read: DMA (the bridge's READ(10)), 0: the task file's READ SECTORS
			for (byte dma = 0; dma < 2; dma++)
			{
				CommandPacket read = client.SendQuick(Command("2", (byte) 0, 1000L, 8, dma, 5000, (byte) 0),
						"byte", "int", "long", "byte", "byte", "bytes");
				assertArrayEquals(Arrays.copyOfRange(bytes, 1000 * 512, 1008 * 512), (byte[]) read.Parameters()[5]);
			}
			// past the disk's end (8192 sectors) the bridge fails the command: no Ok (0)
			assertNotEquals((byte) 0, client.SendQuick(Command("2", (byte) 0, 9000L, 8, (byte) 1, 5000, (byte) 0),
					"byte", "int", "long", "byte", "byte", "bytes").Parameters()[0]);
			byte[] sectors = new byte[1024];
			Arrays.fill(sectors, (byte) 0xab);
			client.SendQuick(Command("9", sectors, 10L, 2), "enum", "int");
			assertArrayEquals(sectors, Arrays.copyOfRange(Files.readAllBytes(image.toPath()), 5120, 6144));
			// an unknown command leaves ABRT in the error register; a monitor read more than 300 ms
			// after a good command shows the current status and error alone
			byte[] unknown = { 0, 0, 0, 0, 0, 0, (byte) 0xE0, (byte) 0xFF, 0 };
			client.SendQuick(Command("PAC", DataDirection.ddNone, 5000, 0, unknown, (short) 0xC0), "enum");
			client.SendQuick(Command("9", sectors, 10L, 2), "enum", "int");
			Thread.sleep(400);
			assertEquals("[80, 0]", Arrays.toString(client.SendQuick(Command("GSFM", (byte) 0), "byte", "byte").Parameters()));

			assertTrue(((String) client.Send(Command("RSMART")).Parameters()[0]).contains("HDA Temperature"));
			assertEquals(0, client.Send(Command("SSTATUS")).Parameters()[0]);
		}
	}

	private static CommandPacket Command(String token, Object... parameters)
	{
		return new CommandPacket(token, (byte) 3, (byte) 0, (byte) 0, false, parameters);
	}
}
