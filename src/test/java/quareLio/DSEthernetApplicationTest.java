package quareLio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program through DSEthernetApplication under the device stand-ins and the isolation of
 * stubs/start (which needs root), and sees it start, answer IDC and ID (on a 64 MB image file behind
 * SATA port 0) through the desktop client's stand-in, stop, start again and exit.
 */
class DSEthernetApplicationTest
{
	@Test
	@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void startsStopsAndExitsUnderTheStandIns() throws Exception
	{
		try (RunningUnit unit = new RunningUnit(64L << 20))
		{
			CommandPacket drives = DesktopClient.Send(unit.Host, new CommandPacket("IDC", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
			assertFalse(drives.IsException(), () -> DesktopClient.Dump(drives));
			assertTrue(((Object[]) drives.Parameters()[0]).length > 0, "no controllers");
			CommandPacket identify = DesktopClient.Send(unit.Host, new CommandPacket("ID", (byte) 0, (byte) 0, (byte) 0, false,
					new Object[] { ATADeviceLocation.dlMaster, 5000 }));
			assertEquals("idsDiskDetected", String.valueOf(identify.Parameters()[0]), () -> DesktopClient.Dump(identify));
			byte[] data = (byte[]) identify.Parameters()[1];
			// words 60-61: the sectors of the disk, as many as fit in the image file
			assertEquals(64 << 11, (data[120] & 0xff) | (data[121] & 0xff) << 8 | (data[122] & 0xff) << 16 | (data[123] & 0xff) << 24);
			unit.Type("stop");
			unit.WaitFor("DiskSense has been stopped.");
			unit.Type("start");
			unit.WaitFor("DiskSense has started succesfully.");
		}
	}
}
