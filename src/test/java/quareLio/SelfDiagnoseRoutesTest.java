package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The self-diagnose routes of the device, power, LED and display, Octopus and version groups over
 * HTTP (http://UNIT/self-diagnose/...), on a running unit (stubs/start) with a random 64 MB image
 * behind SATA port 0, a 4 MB NVMe namespace (NVME_DRIVE0) and the Octopus board's stand-in on the
 * serial port (OCTOPUS_BOARD); what the stand-ins record lies in target/unit/logs.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SelfDiagnoseRoutesTest
{
	private static final File LOGS = new File("target/unit/logs");
	private static final File NVME = new File("target/unit-images/nvme0.img").getAbsoluteFile();
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static RunningUnit __Unit;

	@BeforeAll
	static void StartUnit() throws Exception
	{
		NVME.getParentFile().mkdirs();
		byte[] bytes = new byte[4 << 20];
		new Random(1).nextBytes(bytes);
		Files.write(NVME.toPath(), bytes);
		__Unit = new RunningUnit(Map.of("NVME_DRIVE0", NVME.getPath(), "OCTOPUS_BOARD", "1"), 64L << 20);
		// the HTTP server starts a moment after the unit says it has started
		WaitUntil(() -> {
			try
			{
				return __Unit.Get("version-short", null) != null;
			}
			catch (java.net.ConnectException e)
			{
				return false;
			}
		});
		try (RandomAccessFile file = new RandomAccessFile(RunningUnit.Image(0), "rw"))
		{
			byte[] random = new byte[1 << 20];
			new Random(2).nextBytes(random);
			file.write(random);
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
	void deviceOnAPortIsIdentifiedReadAndTheNvmeFormatted() throws Exception
	{
		assertTrue(__Unit.Get("identify-device", "\"sata1\"").getAsString().startsWith("Image port0.img P0-"));

		byte[] sector = new byte[512];
		JsonArray read = __Unit.Post("read-sector", "{\"sectorNumber\":7,\"portId\":\"sata1\"}").getAsJsonArray();
		for (int i = 0; i < sector.length; i++)
		{
			sector[i] = read.get(i).getAsByte();
		}
		assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(RunningUnit.Image(0).toPath()), 7 * 512, 8 * 512), sector);

		assertEquals("Format NVM on EXT completed", __Unit.Get("format-nvm", null).getAsString());
		assertArrayEquals(new byte[4 << 20], Files.readAllBytes(NVME.toPath()));
	}

	@Test
	void portPowerAndItsCurrentAreSetAndMeasured() throws Exception
	{
		__Unit.Post("set-power", "{\"location\":\"sata1\",\"power\":true}");
		__Unit.Post("set-measure", "{\"location\":\"sata1\",\"measure\":true}");
		__Unit.Post("update-ctl-seconds", "{\"field\":\"averageSeconds\",\"value\":7}");
		JsonObject port = __Unit.Get("ctl/model", null).getAsJsonObject().getAsJsonObject("ports").getAsJsonObject("sata1");
		assertTrue(port.get("power").getAsBoolean() && port.get("isMeasureEnabled").getAsBoolean());

		// the stand-in's disk draws about 550 mA on 5 V and 300 mA on 12 V
		WaitUntil(() -> __Unit.Get("get-measured-on-port", null).getAsJsonObject().get("i5").getAsDouble() > 500);
		JsonObject measured = __Unit.Get("get-ctl-measured-on-port", null).getAsJsonObject();
		assertEquals("SOURCE 1", measured.get("currentPort").getAsString());
		assertEquals(7, measured.get("averageSeconds").getAsInt());
		double i12 = measured.getAsJsonObject("average").get("i12").getAsDouble();
		assertTrue(i12 > 280 && i12 < 320, "12 V: " + i12);
		assertTrue(__Unit.Get("ctl/get-measures-dump", null).getAsJsonArray().size() > 0);

		// a second switch on the measured port stops measuring
		__Unit.Post("set-measure", "{\"location\":\"sata1\",\"measure\":false}");
		WaitUntil(() -> __Unit.Get("get-ctl-measured-on-port", null).getAsJsonObject().get("currentPort").getAsString().equals("inactive"));
		__Unit.Post("set-power", "{\"location\":\"sata1\",\"power\":false}");
	}

	@Test
	void ledsAndDisplayFollowTheRoutes() throws Exception
	{
		// the clear stops the unit's IP on the display; a round of its LED and IP tasks goes by
		__Unit.Get("display-clear", null);
		__Unit.Get("switch-led-task", null);
		__Unit.Post("set-led-state", "{\"location\":\"sata3\",\"isTurnedOn\":true}");
		Thread.sleep(2500);
		assertEquals(List.of("", ""), Display());
		assertTrue(__Unit.Get("ctl/model", null).getAsJsonObject().getAsJsonObject("ports").getAsJsonObject("sata3").get("isOperationLedOn").getAsBoolean());
		__Unit.Get("switch-led-task", null);

		__Unit.Post("display-set-text", "{\"row\":1,\"value\":\"Hello\"}");
		assertEquals(List.of("", "Hello"), Display());
		// the IP is drawn again when it changes or 30 s after it was last drawn
		__Unit.Get("show-ip", null);
		WaitUntil(() -> Display().get(0).equals(__Unit.Host));
	}

	@Test
	void octopusBoardIsAttachedDrivenAndLetGo() throws Exception
	{
		assertTrue(__Unit.Get("set-octopus-mode", "true").getAsBoolean());
		assertTrue(__Unit.Get("get-octopus-mode", null).getAsBoolean());
		__Unit.Get("octopus-hdd-all", null);
		__Unit.Get("octopus-clear", null);
		assertEquals(List.of("00 -> 00 clear", "80 -> 00 attach probe", "1c -> 1c all HDD ports", "00 -> 00 clear",
				"1c -> 1c all HDD ports", "00 -> 00 clear"), Files.readAllLines(new File(LOGS, "octopus.log").toPath()));
		assertFalse(__Unit.Get("set-octopus-mode", "false").getAsBoolean());
		assertFalse(__Unit.Get("get-octopus-mode", null).getAsBoolean());
	}

	@Test
	void versionAndPagesAreServed() throws Exception
	{
		assertEquals("1.2.3", __Unit.Get("get-product-version", null).getAsString());
		assertEquals("1.2.3", __Unit.Get("version-short", null).getAsString());
		for (String page : List.of("", "ctl/"))
		{
			HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(__Unit.Uri(page)).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode());
			assertTrue(response.body().contains("<title>Self-diagnose</title>"));
		}
	}





	/** The display's two lines as the GPIO stand-in shows them now. */
	private static List<String> Display() throws Exception
	{
		return Files.readAllLines(new File(LOGS, "display.txt").toPath());
	}

	private static void WaitUntil(Check condition) throws Exception
	{
		long end = System.currentTimeMillis() + 40_000;
		while (!condition.Holds())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(200);
		}
	}

	private interface Check
	{
		boolean Holds() throws Exception;
	}
}
