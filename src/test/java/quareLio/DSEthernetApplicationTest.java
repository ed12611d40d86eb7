package quareLio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Starts the program through DSEthernetApplication under the device stand-ins and the isolation of
 * stubs/start (which needs root), and sees it start, stop, start again and exit.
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

		Process process = new ProcessBuilder("stubs/start", "java",
				"-Djava.library.path=" + root + "/target/stubs-native:" + root + "/target/native",
				"-cp", System.getProperty("java.class.path"), DSEthernetApplication.class.getName())
				.directory(root).redirectErrorStream(true).start();
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			 OutputStream input = process.getOutputStream())
		{
			Send(input, "start");
			WaitFor(output, "DiskSense has started succesfully. Version: 1.2.3");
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
