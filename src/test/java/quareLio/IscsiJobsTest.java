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
import Common.Enums.DiskResult;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * The iSCSI jobs (ISCSIGII, ISCSIST, ISCSICTT, ISCSIML, ISCSIUL) through the desktop client's
 * stand-in, on a running unit (stubs/start) whose iSCSI portal, this machine's address at port 3260,
 * serves one target with LUN 0 on a 4 MB image file of random bytes (ISCSI_TARGET0, the iscsiadm
 * stand-in); the mapped LUN is read through the SCSI stand-in. The iSCSI controller is IDC's
 * controller 2.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class IscsiJobsTest
{
	private static final String IQN = "iqn.2026-12.test:disk0";

	@Test
	void discoversMapsReadsAndUnmapsTheLun() throws Exception
	{
		File image = new File("target/unit-images/iscsi-lun0.img").getAbsoluteFile();
		image.getParentFile().mkdirs();
		byte[] bytes = new byte[4 << 20];
		new Random(1).nextBytes(bytes);
		Files.write(image.toPath(), bytes);
		// The setting is "IQN=IMAGE".
		try (RunningUnit unit = new RunningUnit("ISCSI_TARGET0", new File(IQN + "=" + image)); DesktopClient client = unit.Client())
		{
			String portal = unit.Host.substring(0, unit.Host.lastIndexOf('.')) + ".1:3260";
			client.Send(Command("IDC", 0));
			assertEquals(Files.readAllLines(new File("stubs/etc/iscsi/initiatorname.iscsi").toPath()).get(0),
					"InitiatorName=" + client.Send(Command("ISCSIGII", 0)).Parameters()[0]);
			assertArrayEquals(new String[] { IQN }, (String[]) client.Send(Command("ISCSIST", 0, portal, "", "")).Parameters()[0]);
			// no portal there: NO_PORTAL
			assertEquals(0, client.Send(Command("ISCSIST", 0, unit.Host + ":3260", "", "")).Parameters()[0]);
			assertArrayEquals(new long[] { bytes.length }, (long[]) client.Send(Command("ISCSICTT", 0, portal, IQN, "", "", "", "")).Parameters()[0]);

			byte channel = (byte) client.Send(Command("ISCSIML", 0, portal, IQN, "", "", "", "", 0, true)).Parameters()[0];
			assertEquals(0, channel);
			Object[] id = client.Send(Command("ID", channel, ATADeviceLocation.dlMaster, 5000)).Parameters();
			assertEquals(ATAIdentifyStatus.idsDiskDetected, id[0]);
			assertEquals(bytes.length / 512L, id[1]);
			CommandPacket read = client.SendQuick(Command("2", channel, (byte) 0, 1000L, 8, (byte) 1, 5000, (byte) 0),
					"byte", "int", "long", "byte", "byte", "bytes");
			assertArrayEquals(Arrays.copyOfRange(bytes, 1000 * 512, 1008 * 512), (byte[]) read.Parameters()[5]);
			// a source is opened read-only: a write fails and leaves the image as it was
			byte[] sectors = new byte[1024];
			Arrays.fill(sectors, (byte) 0x5A);
			assertNotEquals(DiskResult.Ok, client.SendQuick(Command("9", channel, sectors, 10L, 2), "enum", "int").Parameters()[0]);
			assertArrayEquals(bytes, Files.readAllBytes(image.toPath()));

			// unmapped, the session is logged out: the LUN maps again, as a target, which takes the write
			assertEquals(channel, client.Send(Command("ISCSIUL", channel, portal, IQN, 0)).Parameters()[0]);
			assertEquals(channel, client.Send(Command("ISCSIML", 0, portal, IQN, "", "", "", "", 0, false)).Parameters()[0]);
			client.Send(Command("ID", channel, ATADeviceLocation.dlMaster, 5000));
			assertEquals(DiskResult.Ok, client.SendQuick(Command("9", channel, sectors, 10L, 2), "enum", "int").Parameters()[0]);
			assertArrayEquals(sectors, Arrays.copyOfRange(Files.readAllBytes(image.toPath()), 5120, 6144));
		}
	}

	private static CommandPacket Command(String token, int channel, Object... parameters)
	{
		return new CommandPacket(token, (byte) 2, (byte) channel, (byte) 0, false, parameters);
	}
}
