package quareLio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The serial port jobs through the desktop client's stand-in, on the pseudo-terminal pair that
 * stubs/start lays with socat: /dev/ttyUSB0 for the unit, target/unit/tty for this test. What CW
 * writes comes out of target/unit/tty; what is written there raises CDR on the notify socket and
 * is what CR and CRB read; CSBR sets the speed that CGBR reads back (stty).
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SerialPortTest
{
	@Test
	void relaysBytesBothWaysAndSetsTheSpeed() throws Exception
	{
		assumeTrue(Files.isExecutable(Path.of("/usr/bin/socat")), "socat is not installed");
		try (RunningUnit unit = new RunningUnit(); DesktopClient client = unit.Client();
				FileInputStream in = new FileInputStream("target/unit/tty"); FileOutputStream out = new FileOutputStream("target/unit/tty"))
		{
			Send(client, "CO");
			assertEquals(true, Send(client, "CIO")[0]);
			Send(client, "CSBR", 9600);
			assertEquals(9600, Send(client, "CGBR")[0]);

			Send(client, "CW", "hello");
			Send(client, "CWB", (Object) new byte[] { 0, (byte) 0xff });
			byte[] written = new byte[7];
			new DataInputStream(in).readFully(written);
			assertArrayEquals(new byte[] { 'h', 'e', 'l', 'l', 'o', 0, (byte) 0xff }, written);

			out.write("abc".getBytes(StandardCharsets.UTF_8));
			assertEquals("CDR", client.Notification(10000).CommandName());
			assertEquals("abc", Send(client, "CR")[0]);
			out.write(new byte[] { 1, (byte) 0x80 });
			assertArrayEquals(new byte[] { 1, (byte) 0x80 }, (byte[]) Send(client, "CRB", 5000)[0]);

			Send(client, "CC");
			assertEquals(false, Send(client, "CIO")[0]);
		}
	}

	private static Object[] Send(DesktopClient client, String token, Object... parameters) throws Exception
	{
		CommandPacket answer = client.Send(new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}
}
