package quareLio;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The program (DSEthernetApplication) started through stubs/start, under the device stand-ins and its
 * isolation (root only: the tests that use it are skipped otherwise), with image files behind SATA
 * ports; the jobs' tests talk to it through the desktop client's stand-in. UNIT_NAME and UNIT_SUBNET
 * from the environment go to stubs/start, so that two runs can go side by side.
 */
public final class RunningUnit implements AutoCloseable
{
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	public final String Host;
	private final Process __Process;
	private final BufferedReader __Output;
	private final OutputStream __Input;

	/**
	 * Makes an image file of the given size for each port (null: no disk there), starts the program and
	 * types start.
	 */
	public RunningUnit(long... portSizes) throws Exception
	{
		this((File) null, portSizes);
	}

	/** The same, with the file bootDisk as the unit's boot disk (stubs/start's BOOT_DISK). */
	public RunningUnit(File bootDisk, long... portSizes) throws Exception
	{
		this("BOOT_DISK", bootDisk, portSizes);
	}

	/** The same, with a file given to stubs/start as the setting named (BOOT_DISK, NVME_DRIVE0). */
	public RunningUnit(String setting, File settingFile, long... portSizes) throws Exception
	{
		this(settingFile == null ? Map.of() : Map.of(setting, settingFile.getPath()), portSizes);
	}

	/** The same, with settings of stubs/start by name (NVME_DRIVE0: a file, OCTOPUS_BOARD: 1...). */
	public RunningUnit(Map<String, String> settings, long... portSizes) throws Exception
	{
		assumeTrue("root".equals(System.getProperty("user.name")), "stubs/start needs root");
		File root = new File(".").getCanonicalFile();
		// GetApplicationPath() is the folder of the class file when the program runs from classes.
		Files.writeString(new File(root, "target/classes/quareLio/Version").toPath(), "1.2.3");
		String[] subnet = System.getenv().getOrDefault("UNIT_SUBNET", "172.30.9.0/30").split("[./]");
		Host = subnet[0] + "." + subnet[1] + "." + subnet[2] + "." + (Integer.parseInt(subnet[3]) + 2);

		ProcessBuilder builder = new ProcessBuilder("stubs/start", "java",
				"-Djava.library.path=" + root + "/target/stubs-native:" + root + "/target/native",
				"-cp", System.getProperty("java.class.path"), DSEthernetApplication.class.getName())
				.directory(root).redirectErrorStream(true);
		for (int port = 0; port < portSizes.length; port++)
		{
			if (portSizes[port] > 0)
			{
				builder.environment().put("AHCI_PORT" + port, Image(port).getPath());
				try (RandomAccessFile file = new RandomAccessFile(Image(port), "rw"))
				{
					file.setLength(0);
					file.setLength(portSizes[port]);
				}
			}
		}
		builder.environment().putAll(settings);
		__Process = builder.start();
		__Output = new BufferedReader(new InputStreamReader(__Process.getInputStream(), StandardCharsets.UTF_8));
		__Input = __Process.getOutputStream();
		Type("start");
		WaitFor("DiskSense has started succesfully. Version: 1.2.3");
	}

	/** The image file behind a SATA port, in this checkout's target folder, so that runs side by side keep their own. */
	public static File Image(int port)
	{
		File folder = new File("target/unit-images");
		folder.mkdirs();
		return new File(folder, "port" + port + ".img").getAbsoluteFile();
	}

	/** A new connection of the client's stand-in to the unit. */
	public DesktopClient Client() throws Exception
	{
		return new DesktopClient(Host);
	}

	/** Types a line on the program's standard input. */
	public void Type(String line) throws Exception
	{
		__Input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		__Input.flush();
	}

	/** Reads the program's output up to the line that holds expected. */
	public void WaitFor(String expected) throws Exception
	{
		String line;
		while ((line = __Output.readLine()) != null)
		{
			if (line.contains(expected))
			{
				return;
			}
		}
		throw new AssertionError("the program ended before printing: " + expected);
	}

	/** The address of a self-diagnose route (server.Server on port 80), e.g. "get-settings". */
	public URI Uri(String route)
	{
		return URI.create("http://" + Host + "/self-diagnose/" + route);
	}

	/** The self-diagnose server's JSON answer to GET route, with param (JSON) as "param"; status 200. */
	public JsonElement Get(String route, String param) throws Exception
	{
		String query = param == null ? "" : "?param=" + URLEncoder.encode(param, StandardCharsets.UTF_8);
		return Send(HttpRequest.newBuilder(Uri(route + query)).GET());
	}

	/** The self-diagnose server's JSON answer to POST route with the body; status 200. */
	public JsonElement Post(String route, String body) throws Exception
	{
		return Send(HttpRequest.newBuilder(Uri(route)).POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	private static JsonElement Send(HttpRequest.Builder request) throws Exception
	{
		HttpResponse<String> response = HTTP.send(request.timeout(java.time.Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return JsonParser.parseString(response.body());
	}

	/** Ends the program's java process at once, as a power loss would, and waits for stubs/start to end. */
	public void Kill() throws Exception
	{
		__Process.children().forEach(ProcessHandle::destroyForcibly);
		DrainOutput();
		assertTrue(__Process.waitFor(60, TimeUnit.SECONDS), "stubs/start did not end");
	}

	/** Reads the rest of the program's output in the background, so that it never blocks on a full pipe. */
	private void DrainOutput()
	{
		new Thread(() -> { try { __Output.transferTo(java.io.Writer.nullWriter()); } catch (Exception e) { } }).start();
	}

	/** Types exit (unless the program has ended) and waits for the program to end. */
	@Override
	public void close() throws Exception
	{
		try
		{
			if (__Process.isAlive())
			{
				Type("exit");
			}
			DrainOutput();
			assertTrue(__Process.waitFor(60, TimeUnit.SECONDS), "the program did not exit");
		}
		finally
		{
			__Process.destroy();
		}
	}
}
