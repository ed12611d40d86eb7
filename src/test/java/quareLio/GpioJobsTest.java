package quareLio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GPIO jobs through the desktop client's stand-in on the GPIO board's stand-in (libGPIO.so): the
 * client takes the board (GBO), switches the power of SATA port 3 on, off and on with its own frames
 * (GW) and reads the board's replies (GR), gives the board back (GEO), and sees it in the unit state
 * (GUS), in gpio.log and in the port's disk (IDA); the port's current meter calibration (GPT) and the
 * reset of the sockets (RSS).
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GpioJobsTest
{
	@Test
	void switchesPortPowerFromTheClient() throws Exception
	{
		try (RunningUnit unit = new RunningUnit(0, 0, 0, 1 << 20); DesktopClient client = unit.Client())
		{
			Object[] configuration = Send(client, "IDC");
			for (int power : new int[] { 1, 0, 1 })
			{
				Send(client, "GBO");
				byte[] frame = { 'G', 'C', 0x7F, (byte) power, 4, 0x10, 3, (byte) power, 0, 0, 0, 0, 0, 0, 0, 0 };
				assertArrayEquals(new Object[] { 16, 0 }, Quick(client, "GW", "int,int", 1, frame, 16, 1000, false));
				Object[] reply = Quick(client, "GR", "bytes,int,int", 0x81, new byte[16], 16, 1000, false);
				// 'G' 'R', the frame's tag, status 0
				assertArrayEquals(new byte[] { 'G', 'R', 0x7F, (byte) power, 0 }, Arrays.copyOf((byte[]) reply[0], 5));
				assertEquals(0, reply[2]);
				Send(client, "GEO");
				// the unit state as the unit's monitor last read it (every 200 ms, while the client does not hold the board)
				int powerBits = -1;
				for (int attempt = 0; attempt < 20 && powerBits != power << 3; attempt++)
				{
					Thread.sleep(100);
					powerBits = ((byte[]) Quick(client, "GUS", null)[0])[2] & 0x3F;
				}
				assertEquals(power << 3, powerBits);
				// the disk behind the port goes away with its power and comes back with it
				assertEquals(power == 1, client.Send(new CommandPacket("IDA", (byte) 0, (byte) 3, (byte) 0, false, new Object[0])).Parameters()[0]);
			}

			String log = Files.readString(Path.of("target/unit/logs/gpio.log"));
			assertTrue(log.indexOf("power port 3 on") < log.indexOf("power port 3 off") && log.contains("power port 3 on"), log);
			// leakage of the unpowered port at calibration: 3 steps of 1.25 mA, give or take 2 steps of ripple
			Object[] calibration = Send(client, "GPT", 3);
			assertEquals(3.75, (Double) calibration[0], 1.0);
			assertEquals(3.75, (Double) calibration[1], 1.0);
			// answered on the information socket after the others are dropped: the manager's hash, as IDC gives it
			assertEquals(configuration[1], Send(client, "RSS")[0]);
		}
	}

	private static Object[] Send(DesktopClient client, String token, Object... parameters) throws Exception
	{
		CommandPacket answer = client.Send(new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}

	private static Object[] Quick(DesktopClient client, String token, String replyTypes, Object... parameters) throws Exception
	{
		CommandPacket answer = client.SendQuick(new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters),
				replyTypes == null ? null : replyTypes.split(","));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}
}
