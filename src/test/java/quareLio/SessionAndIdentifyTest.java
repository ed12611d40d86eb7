package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The session and inventory jobs (IDC, CDAFA, IDA, IC, SCM, MCD/UMCD) and the identify and device
 * info jobs (ID, WAITRDY, RNMA, RAMA, SMA) from the program's start through the desktop client's
 * stand-in, on disks behind SATA ports 0 and 3.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SessionAndIdentifyTest
{
	private static final long SECTORS = 16 << 11;
	private static RunningUnit __Unit;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(SECTORS * 512, 0, 0, SECTORS * 512);
	}

	@AfterAll
	static void Exit() throws Exception
	{
		if (__Unit != null)
		{
			__Unit.close();
		}
	}

	private static Object[] Send(DesktopClient client, String token, int channel, Object... parameters) throws Exception
	{
		CommandPacket answer = client.Send(new CommandPacket(token, (byte) 0, (byte) channel, (byte) 0, false, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}

	@Test
	void sessionFindsTheDisksBehindPorts0And3() throws Exception
	{
		try (DesktopClient client = __Unit.Client())
		{
			String drives = DesktopClient.Dump(client.Send(new CommandPacket("IDC", (byte) 0, (byte) 0, (byte) 0, false, new Object[0])));
			assertEquals(6, drives.split("__Port: SATA").length - 1, drives);
			// CDAFA: controller, channel, attached for each channel but IDE; the SATA ones are port 0 and 3.
			Object[] attached = Send(client, "CDAFA", 0);
			Set<Object> sata = new TreeSet<>();
			for (int i = 0; i < attached.length; i += 3)
			{
				if ((Byte) attached[i] == 0 && (Byte) attached[i + 2] == 1)
				{
					sata.add(attached[i + 1]);
				}
			}
			assertEquals(Set.of((byte) 0, (byte) 3), sata);
			assertEquals(true, Send(client, "IDA", 3)[0]);
			assertEquals(false, Send(client, "IDA", 1)[0]);
			Send(client, "IC", 3, ATADeviceLocation.dlMaster);
			Send(client, "SCM", 3, ChannelMode.FileOnMasterDevice);
			Send(client, "SCM", 3, ChannelMode.Device);
			Send(client, "MCD", 0, 512);
			Send(client, "UMCD", 0);
		}
	}

	@Test
	void setMaxAddressShrinksTheIdentifiedSize() throws Exception
	{
		try (DesktopClient client = __Unit.Client())
		{
			assertEquals(SECTORS, Lba48Size(Send(client, "ID", 3, ATADeviceLocation.dlMaster, 5000)));
			assertEquals(ATAResult.ataOk, Send(client, "WAITRDY", 3, ATADeviceLocation.dlMaster, 5000)[0]);
			assertEquals(SECTORS - 1, ((ATAResultWithData) Send(client, "RNMA", 3, true)[0]).LBA());
			assertEquals(SECTORS - 1, ((ATAResultWithData) Send(client, "RAMA", 3)[0]).LBA());
			assertEquals(ATAResult.ataOk, Send(client, "SMA", 3, SECTORS / 2 - 1, true, true)[0]);
			assertEquals(SECTORS / 2, Lba48Size(Send(client, "ID", 3, ATADeviceLocation.dlMaster, 5000)));
			assertEquals(SECTORS - 1, ((ATAResultWithData) Send(client, "RNMA", 3, true)[0]).LBA());
		}
	}

	// ID answers idsDiskDetected and the identify block; words 100-103 hold the LBA48 size.
	private static long Lba48Size(Object[] identify)
	{
		assertEquals("idsDiskDetected", String.valueOf(identify[0]));
		byte[] data = (byte[]) identify[1];
		long size = 0;
		for (int i = 207; i >= 200; i--)
		{
			size = size << 8 | (data[i] & 0xff);
		}
		return size;
	}
}
