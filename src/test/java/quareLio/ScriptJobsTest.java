package quareLio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The script jobs through the desktop client's stand-in on a 4 MB disk of random bytes behind SATA
 * port 0: the client's strings (LOAD_STRINGS) and number format (SET_NUMBER_FORMAT), then the
 * example script stubs/scripts/ReadHashLog.txt (S_START), whose log (S_GL) holds the MD5 of the
 * sectors it read and ends with the client's text for the end of a script.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ScriptJobsTest
{
	@Test
	void runsAScriptThatReadsHashesAndLogs() throws Exception
	{
		byte[] image = new byte[4 << 20];
		new Random(12).nextBytes(image);
		try (RunningUnit unit = new RunningUnit(image.length); DesktopClient client = unit.Client())
		{
			Files.write(RunningUnit.Image(0).toPath(), image);
			Send(client, "IDC");
			Send(client, "ID", ATADeviceLocation.dlMaster, 5000);
			Send(client, "LOAD_STRINGS", new String[] { "ScriptCompleted" }, new String[] { "The script has ended." });
			Send(client, "SET_NUMBER_FORMAT", ',');
			Send(client, "S_START", (Object) Files.readAllBytes(Path.of("stubs/scripts/ReadHashLog.txt")));

			List<String> log = new ArrayList<>();
			int result;
			do
			{
				Thread.sleep(200);
				ByteBuffer reply = ByteBuffer.wrap((byte[]) client.SendQuick(new CommandPacket("S_GL", (byte) 0, (byte) 0, (byte) 0,
						false, new Object[0]), (String[]) null).Parameters()[0]).order(ByteOrder.LITTLE_ENDIAN);
				result = reply.getInt();
				reply.getLong();
				for (int lines = reply.getInt(); lines > 0; lines--)
				{
					byte[] line = new byte[reply.getInt()];
					reply.get(line);
					log.add(new String(line, StandardCharsets.UTF_8));
				}
			}
			while (result == 0);

			String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Arrays.copyOf(image, 2048 * 512)));
			assertEquals(List.of("MD5 of LBA 0-2,047: " + md5, "The script has ended."), log);
		}
	}

	private static void Send(DesktopClient client, String token, Object... parameters) throws Exception
	{
		CommandPacket answer = client.Send(new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters));
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
	}
}
