package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Common.Helper;
import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.SmartTableHolder;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Identify, read 2, write 9 and SMART on the disks that the unit reaches as SCSI disks, through
 * the desktop client's stand-in on a running unit (stubs/start), each disk a 4 MB image file of
 * random bytes behind stubs/native/SCSI.c: the USB disk (USB_DISK0, IDC's controller 1, a SATA
 * disk behind a SAT bridge) and the SAS disk (SAS_DISK0, controller 2) on one unit, the
 * Thunderbolt disk (THUNDERBOLT_DISK0, controller 2) on a unit of its own, since the unit takes
 * only the first extension it finds.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ScsiAndUsbDisksTest
{
	private static final Map<String, byte[]> Images = new java.util.HashMap<>();
	private static RunningUnit Unit;
	private static DesktopClient Client;

	@BeforeAll
	static void Start() throws Exception
	{
		Unit = new RunningUnit(Map.of("USB_DISK0", Image("USB_DISK0").getPath(), "SAS_DISK0", Image("SAS_DISK0").getPath()));
		Client = Unit.Client();
		Client.Send(Command("IDC", 0));
	}

	@AfterAll
	static void Stop() throws Exception
	{
		if (Client != null)
			Client.close();
		if (Unit != null)
			Unit.close();
	}

	@Test
	void identifiesReadsWritesAndReadsTheSmartTableOfTheUsbDisk() throws Exception
	{
		CommandPacket id = Client.Send(Command("ID", 1, ATADeviceLocation.dlMaster, 5000));
		assertEquals(ATAIdentifyStatus.idsDiskDetected, id.Parameters()[0]);
		byte[] identify = (byte[]) id.Parameters()[1];
		byte[] model = Arrays.copyOfRange(identify, 54, 94);
		Helper.SwapWordBytes(model);
		assertEquals("USB SATA Disk", new String(model).trim());
		assertEquals(8192, (identify[200] & 0xFF) | (identify[201] & 0xFF) << 8);

		ReadsAndWrites(Client, 1, "USB_DISK0");

		SmartTableHolder smart = (SmartTableHolder) Client.Send(Command("GSTH", 1)).Parameters()[0];
		assertEquals(35, smart.SmartNormalizedValues()[194]);
	}

	@Test
	void identifiesReadsWritesAndReadsTheSmartOfTheSasDisk() throws Exception
	{
		CommandPacket id = Client.Send(Command("ID", 2, ATADeviceLocation.dlMaster, 5000));
		assertEquals(ATAIdentifyStatus.idsDiskDetected, id.Parameters()[0]);
		assertEquals("ST600MM0088", id.Parameters()[1]);
		assertEquals(8192L, id.Parameters()[4]);

		ReadsAndWrites(Client, 2, "SAS_DISK0");

		assertTrue(((String) Client.Send(Command("RSMART", 2)).Parameters()[0]).startsWith("SMART Health Status: OK"));
		assertEquals(0, Client.Send(Command("SSTATUS", 2)).Parameters()[0]);
	}

	@Test
	void identifiesReadsWritesAndReadsTheSmartOfTheThunderboltDisk() throws Exception
	{
		try (RunningUnit unit = new RunningUnit(Map.of("THUNDERBOLT_DISK0", Image("THUNDERBOLT_DISK0").getPath()));
				DesktopClient client = unit.Client())
		{
			client.Send(Command("IDC", 0));
			CommandPacket id = client.Send(Command("ID", 2, ATADeviceLocation.dlMaster, 5000));
			assertEquals(ATAIdentifyStatus.idsDiskDetected, id.Parameters()[0]);
			assertEquals("LaCie d2 Thunderbolt", id.Parameters()[1]);
			assertEquals(8192L, id.Parameters()[4]);

			ReadsAndWrites(client, 2, "THUNDERBOLT_DISK0");

			assertTrue(((String) client.Send(Command("RSMART", 2)).Parameters()[0]).contains("Current Drive Temperature:     35 C"));
		}
	}

	/** Sectors 1000-1007 read back as the image's bytes; 2 sectors written at LBA 10 land in the image. */
	private static void ReadsAndWrites(DesktopClient client, int controller, String setting) throws Exception
	{
		CommandPacket read = client.SendQuick(Command("2", controller, (byte) 0, 1000L, 8, (byte) 1, 5000, (byte) 0),
				"byte", "int", "long", "byte", "byte", "bytes");
		assertArrayEquals(Arrays.copyOfRange(Images.get(setting), 1000 * 512, 1008 * 512), (byte[]) read.Parameters()[5]);

		byte[] sectors = new byte[1024];
		Arrays.fill(sectors, (byte) 0xab);
		client.SendQuick(Command("9", controller, sectors, 10L, 2), "enum", "int");
		assertArrayEquals(sectors, Arrays.copyOfRange(Files.readAllBytes(Image(setting).toPath()), 5120, 6144));
	}

	/** The image file of a setting, made of 4 MB of random bytes the first time. */
	private static File Image(String setting) throws Exception
	{
		File image = new File("target/unit-images/" + setting + ".img").getAbsoluteFile();
		if (!Images.containsKey(setting))
		{
			image.getParentFile().mkdirs();
			byte[] bytes = new byte[4 << 20];
			new Random(setting.hashCode()).nextBytes(bytes);
			Files.write(image.toPath(), bytes);
			Images.put(setting, bytes);
		}
		return image;
	}

	private static CommandPacket Command(String token, int controller, Object... parameters)
	{
		return new CommandPacket(token, (byte) controller, (byte) 0, (byte) 0, false, parameters);
	}
}
