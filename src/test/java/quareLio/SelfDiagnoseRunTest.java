package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * A self-diagnose run over HTTP (the /self-diagnose routes of server.Server on port 80) on a running
 * unit (stubs/start) with an NVMe drive in the extension's slot (NVME_DRIVE0), a disk behind the IDE
 * bridge (IDE_BRIDGE_DISK0), sparse 4 GB disks on SATA ports 0 and 3 and no boot disk:
 * the checks run on the stand-ins (dmidecode, lspci, sensors, ipmitool, mprime, the COM loopback,
 * ip and iperf between the Ethernet ports' namespaces, the IP reset button) and each one's result,
 * read from its sub-log, is the one its code decides; the control routes stop the current check and
 * the run, and skip a port and the rest of the short circuit check.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SelfDiagnoseRunTest
{
	private static final String YES = "{\"clickedButton\":\"Yes\",\"specificResult\":{}}";
	private static RunningUnit __Unit;
	private static String __LastDialog = "";

	@BeforeAll
	static void StartUnit() throws Exception
	{
		File image = new File("target/unit-images/nvme0.img").getAbsoluteFile();
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), new byte[1 << 20]);
		File ide = new File("target/unit-images/ide0.img").getAbsoluteFile();
		Files.write(ide.toPath(), new byte[1 << 20]);
		__Unit = new RunningUnit(Map.of("NVME_DRIVE0", image.getPath(), "IDE_BRIDGE_DISK0", ide.getPath()), 4L << 30, 0, 0, 4L << 30);
		// the HTTP server starts listening a little after the unit has started
		for (int i = 0; ; i++)
		{
			try
			{
				__Unit.Get("get-settings", null);
				break;
			}
			catch (java.io.IOException e)
			{
				if (i == 100)
				{
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void StopUnit() throws Exception
	{
		if (__Unit != null)
		{
			__Unit.close();
		}
	}

	@Test
	void runsTheSelectedChecksAndGivesEachOnesResult() throws Exception
	{
		assumeTrue(Files.isExecutable(Path.of("/usr/bin/socat")), "socat is not installed");
		Process loopback = null;
		try
		{
			// the Ethernet check averages the client's 9410 Mbit/s with the server's report, which iperf
			// does not give (0): 4705
			__Unit.Post("start", "{\"selectedChecks\":[\"ExtPcie\",\"MicroSDAdapterCheck\",\"StressTest\",\"COMPort\",\"EthernetPorts\",\"ExtPATA\"],"
					+ "\"stressTestDuration\":0,\"ethernetMinSpeed\":4000}");
			String answered = "";
			JsonObject progress;
			while (!Done(progress = __Unit.Get("diagnose-progress", null).getAsJsonObject()))
			{
				JsonObject dialog = progress.getAsJsonObject("dialog");
				if (dialog != null && dialog.get("type").getAsString().equals("ScAndElectric"))
				{
					// the operator on the IDE adapter's port (channel 8): a short circuit placed and
					// removed, then the test load engaged and disengaged, on each rail
					String wait = __Unit.Get("get-short-circuit-wait-status", null).getAsJsonObject().get("statusMessage").getAsString();
					if (!wait.isEmpty())
					{
						Path file = Path.of("target/unit/logs", wait.contains("short circuit") ? "short-circuit-8" : "test-load-8");
						if (wait.startsWith("Place") || wait.startsWith("Engage"))
						{
							Files.write(file, new byte[0]);
						}
						else
						{
							Files.deleteIfExists(file);
						}
						__Unit.Get("continue-short-circuit", null);
					}
				}
				else if (dialog != null && !dialog.get("id").getAsString().equals(answered))
				{
					answered = dialog.get("id").getAsString();
					String type = dialog.get("type").getAsString();
					String message = dialog.get("message").getAsString();
					if (message.startsWith("Connect the two Ethernet ports"))
					{
						// the cable is in: a press of the IP reset button, which the check waits for
						// without taking an answer
						Path button = Path.of("target/unit/logs/ip-reset-button");
						Files.createFile(button);
						Thread.sleep(500);
						Files.delete(button);
						continue;
					}
					// the COM check asks for RX and TX joined: the loopback plug
					if (message.startsWith("Connect the RX and TX pins"))
					{
						loopback = new ProcessBuilder("stubs/com-loopback").inheritIO().start();
						Thread.sleep(1000);
					}
					__Unit.Post("set-dialog-answer", "{\"clickedButton\":\"" + (type.equals("CpuStressTest") ? "No" : "Yes") + "\",\"specificResult\":{}}");
				}
				Thread.sleep(300);
			}
			Map<String, String> results = CheckResults();
			// ExtPATA: the IDE port's short circuit and current check passes, then each device on the
			// bridge is not the one named (none is)
			assertEquals(Map.of("Extension PCI Express", "Success", "MicroSD adapter", "Error", "Stress test", "Success",
					"Serial port", "Success", "Ethernet ports", "Success", "Extension PATA", "Error"), results);
			assertEquals("Error", __Unit.Get("diagnose-result", null).getAsJsonObject().get("finalResult").getAsString());
		}
		finally
		{
			if (loopback != null)
			{
				loopback.destroy();
				loopback.waitFor();
			}
		}
	}

	@Test
	void stopsAndSkipsChecks() throws Exception
	{
		__Unit.Post("start", "{\"selectedChecks\":[\"ProductionConfiguration\",\"IpReset\",\"MicroSDAdapterCheck\"]}");
		WaitForDialog("Turn write protection on", null);
		__Unit.Get("stop-current-check", null);
		WaitForDialog("Press the IP reset button", null);
		__Unit.Get("stop", null);
		WaitForEnd();
		// the third check never ran: no row of its own
		assertEquals(Map.of("Production configuration", "Stopped", "IP reset button", "Stopped"), CheckResults());
		assertEquals("Stopped", __Unit.Get("diagnose-result", null).getAsJsonObject().get("finalResult").getAsString());

		// the short circuit check waits on each port for the operator: skip the port, then the check
		__Unit.Post("start", "{\"selectedChecks\":[\"ShortCircuitAndCM\"]}");
		WaitForShortCircuit("SOURCE 1");
		__Unit.Get("skip-port", null);
		__Unit.Get("continue-short-circuit", null);
		WaitForShortCircuit("SOURCE 2");
		__Unit.Get("skip-check", null);
		__Unit.Get("continue-short-circuit", null);
		WaitForEnd();
		assertEquals(Map.of("Short circuit and current measurement", "Stopped"), CheckResults());
	}

	/**
	 * The write protection check passes when the operator turns the switch on (the file
	 * write-protection), sees the LED and turns it off, and fails when the first dialog is closed with
	 * the switch off; the ports check fails on a port whose disk is not the one named, also when the
	 * next selection takes no port.
	 */
	@Test
	void writeProtectionAndPortsChecksGiveTheOperatorsAndTheDisksResult() throws Exception
	{
		Path writeProtection = Path.of("target/unit/logs/write-protection");
		Files.deleteIfExists(writeProtection);
		__Unit.Post("start", "{\"selectedChecks\":[\"WriteProtection\"]}");
		WaitForDialog("Turn write protection on", null);
		Files.write(writeProtection, new byte[0]);
		WaitForDialog("Is the write protection LED on?", YES);
		WaitForDialog("Turn write protection off", null);
		Files.delete(writeProtection);
		WaitForEnd();
		assertEquals(Map.of("Write protection", "Success"), CheckResults());
		__Unit.Post("start", "{\"selectedChecks\":[\"WriteProtection\"]}");
		WaitForDialog("Turn write protection on", YES);
		WaitForEnd();
		assertEquals(Map.of("Write protection", "Error"), CheckResults());

		String name = __Unit.Get("identify-device", "\"sata1\"").getAsString();
		for (String expected : new String[] { "not this disk", name })
		{
			__Unit.Post("start", "{\"selectedChecks\":[\"Ports\"],\"readWriteDuration\":1,"
					+ "\"portsSettings\":{\"sata1\":{\"read\":100,\"write\":100,\"exceptedName\":\"" + expected + "\"}}}");
			// the port selection dialogs have no message
			WaitForDialog("", "{\"clickedButton\":\"Yes\",\"specificResult\":[\"sata1\"]}");
			WaitForDialog("", "{\"clickedButton\":\"Yes\",\"specificResult\":[]}");
			WaitForEnd();
			assertEquals(Map.of("Ports", expected.equals(name) ? "Success" : "Error"), CheckResults(), expected);
		}
	}

	/** A run has ended when it no longer runs and has logged its first row. */
	private static boolean Done(JsonObject progress)
	{
		return progress.has("isRunning") && !progress.get("isRunning").getAsBoolean() && progress.get("logItemCount").getAsInt() > 0;
	}

	private static void WaitForEnd() throws Exception
	{
		while (!Done(__Unit.Get("diagnose-progress", null).getAsJsonObject()))
		{
			Thread.sleep(300);
		}
	}

	/** Waits (60 s at most) for a dialog with the message other than the last one waited for, and answers it with the body unless null. */
	private static void WaitForDialog(String message, String answer) throws Exception
	{
		for (int i = 0; i < 600; i++)
		{
			JsonObject dialog = __Unit.Get("diagnose-progress", null).getAsJsonObject().getAsJsonObject("dialog");
			if (dialog != null && dialog.get("message").getAsString().equals(message) && !dialog.get("id").getAsString().equals(__LastDialog))
			{
				__LastDialog = dialog.get("id").getAsString();
				if (answer != null)
				{
					__Unit.Post("set-dialog-answer", answer);
				}
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog: " + message);
	}

	private static void WaitForShortCircuit(String port) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			if (__Unit.Get("get-short-circuit-wait-status", null).getAsJsonObject().get("isWaiting").getAsBoolean()
					&& __Unit.Get("port-name", null).getAsString().equals(port))
			{
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no short circuit wait on " + port);
	}

	/**
	 * Each check's row of the last run's result with its outcome: the last row of its sub-log,
	 * "Check passed" (Success), "Check failed" (Error) or "Check stopped" (Stopped).
	 */
	private static Map<String, String> CheckResults() throws Exception
	{
		JsonArray progressLog = __Unit.Get("get-progress-log", "0").getAsJsonObject().getAsJsonArray("logItems");
		JsonArray log;
		// the result is stored just after the run ends
		while ((log = __Unit.Get("diagnose-result", null).getAsJsonObject().getAsJsonArray("log")) == null || !log.equals(progressLog))
		{
			Thread.sleep(100);
		}
		Map<String, String> results = new LinkedHashMap<>();
		for (JsonElement row : log)
		{
			if (row.getAsJsonObject().get("type").getAsString().equals("WithSubLog"))
			{
				JsonArray items = __Unit.Get("get-result-sublog-data", "{\"startIndex\":0,\"parentRow\":" + row + "}")
						.getAsJsonObject().getAsJsonArray("logItems");
				String last = items.get(items.size() - 1).getAsJsonObject().get("message").getAsString();
				results.put(row.getAsJsonObject().get("message").getAsString(),
						Map.of("Check passed", "Success", "Check failed", "Error", "Check stopped", "Stopped").getOrDefault(last, last));
			}
		}
		return results;
	}




}
