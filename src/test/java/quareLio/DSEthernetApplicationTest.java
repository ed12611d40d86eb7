package quareLio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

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
		assumeTrue("root".equals(System.getProperty("user.name")), "stubs/start needs root");
		File root = new File(".").getCanonicalFile();
		// GetApplicationPath() is the folder of the class file when the program runs from classes.
		Files.writeString(new File(root, "target/classes/quareLio/Version").toPath(), "1.2.3");

		File image = File.createTempFile("port0", ".img");
		image.deleteOnExit();
		try (RandomAccessFile file = new RandomAccessFile(image, "rw"))
		{
			file.setLength(64L << 20);
		}

		ProcessBuilder builder = new ProcessBuilder("stubs/start", "java",
				"-Djava.library.path=" + root + "/target/stubs-native:" + root + "/target/native",
				"-cp", System.getProperty("java.class.path"), DSEthernetApplication.class.getName())
				.directory(root).redirectErrorStream(true);
		builder.environment().put("AHCI_PORT0", image.getPath());
		Process process = builder.start();
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			 OutputStream input = process.getOutputStream())
		{
			Send(input, "start");
			WaitFor(output, "DiskSense has started succesfully. Version: 1.2.3");
			CommandPacket drives = DesktopClient.Send("172.30.9.2", new CommandPacket("IDC", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
			assertFalse(drives.IsException(), () -> DesktopClient.Dump(drives));
			assertTrue(((Object[]) drives.Parameters()[0]).length > 0, "no controllers");
			CommandPacket identify = DesktopClient.Send("172.30.9.2", new CommandPacket("ID", (byte) 0, (byte) 0, (byte) 0, false,
					new Object[] { ATADeviceLocation.dlMaster, 5000 }));
			assertEquals("idsDiskDetected", String.valueOf(identify.Parameters()[0]), () -> DesktopClient.Dump(identify));
			byte[] data = (byte[]) identify.Parameters()[1];
			// words 60-61: the sectors of the disk, as many as fit in the image file
			assertEquals(64 << 11, (data[120] & 0xff) | (data[121] & 0xff) << 8 | (data[122] & 0xff) << 16 | (data[123] & 0xff) << 24);
			Send(input, "stop");
			WaitFor(output, "DiskSense has been stopped.");
			Send(input, "start");
			WaitFor(output, "DiskSense has started succesfully.");
			Send(input, "exit");
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the program did not exit");
		}
		finally
		{
			process.destroy();
		}
	}

	private static void Send(OutputStream input, String line) throws Exception
	{
		input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		input.flush();
	}

	private static void WaitFor(BufferedReader output, String expected) throws Exception
	{
		String line;
		while ((line = output.readLine()) != null)
		{
			if (line.contains(expected))
			{
				return;
			}
		}
		throw new AssertionError("the program ended before printing: " + expected);
	}
}
