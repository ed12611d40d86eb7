package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import Common.Enums.AtolaLogType;
import Common.Enums.UnitType;
import Communication.CommandPacket;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The unit's services through the desktop client's stand-in, on one unit with a file as its boot
 * disk (stubs/start's BOOT_DISK): network identity, the IP block and discovery; system commands and
 * logs, whose date and password changes land on the recording stand-ins; then the version and a
 * firmware update, last, as it ends the program.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UnitServicesTest
{
	private static final Path COMMANDS = Path.of("target/unit/logs/commands.log");
	private static RunningUnit __Unit;
	private static DesktopClient __Client;

	@BeforeAll
	static void Start() throws Exception
	{
		File bootDisk = new File(RunningUnit.Image(0).getParentFile(), "boot.img");
		try (RandomAccessFile file = new RandomAccessFile(bootDisk, "rw"))
		{
			file.setLength(0);
			file.setLength(8 << 20);
		}
		__Unit = new RunningUnit(bootDisk, 1 << 20);
		__Client = __Unit.Client();
		Send("IDC");
	}

	@AfterAll
	static void Stop() throws Exception
	{
		if (__Unit != null)
		{
			__Client.close();
			__Unit.close();
		}
	}

	@Test
	@Order(1)
	void networkIdentityIpBlockAndDiscovery() throws Exception
	{
		String self = __Unit.Host.replaceAll("\\d+$", "") + (Integer.parseInt(__Unit.Host.replaceAll(".*\\.", "")) - 1);
		Object[] info = Send("GSI");
		assertEquals(__Unit.Host, info[0]);
		assertEquals(info[3], ((String) Send("GMAOEC")[0]).replace(":", "").trim().toUpperCase());
		assertEquals(__Unit.Host, Send("GSICI")[0]);
		assertEquals(self, Send("GCU")[0]);
		assertArrayEquals(new Object[] { "10.0.0.188/255.0.0.0", "192.168.0.188/255.0.0.0" }, Send("GSP"));
		Send("SSHN", "Unit17");
		__Client.SendQuick(new CommandPacket("SCRIPT_UPDATE_DISKSENSE_IP", (byte) 0, (byte) 0, (byte) 0, false,
				new Object[] { 2, "10.20.30.40/255.255.0.0", "192.168.5.6/255.255.255.0" }));
		assertArrayEquals(new Object[] { "10.20.30.40/255.255.0.0", "192.168.5.6/255.255.255.0" }, Send("GSP"));
		assertTrue(Files.readString(COMMANDS).contains("hostnamectl set-hostname unit17"));

		try (DatagramSocket answers = new DatagramSocket(new InetSocketAddress(self, 8301)); MulticastSocket request = new MulticastSocket())
		{
			// The unit renews its multicast socket every few seconds, losing what comes meanwhile: ask again.
			answers.setSoTimeout(1000);
			request.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(self)));
			byte[] ping = new byte[12];
			ping[0] = (byte) 0xFA;
			ping[1] = 10;
			DatagramPacket answer = new DatagramPacket(new byte[64], 64);
			for (int tries = 30; ; tries--)
			{
				request.send(new DatagramPacket(ping, ping.length, InetAddress.getByName("224.2.0.4"), 8300));
				try
				{
					answers.receive(answer);
					break;
				}
				catch (SocketTimeoutException e)
				{
					if (tries == 0)
					{
						throw e;
					}
				}
			}
			assertArrayEquals(InetAddress.getByName(__Unit.Host).getAddress(), Arrays.copyOfRange(answer.getData(), 8, 12));
		}
	}

	@Test
	@Order(2)
	void systemCommandsAndLogs() throws Exception
	{
		File ran = new File("target/unit/rsc-ran").getAbsoluteFile();
		Send("RSC", "touch " + ran);
		Send("SCD", "2026-01-02 03:04:05");
		assertEquals(true, Send("CRP", (Object) "S3cret".getBytes(StandardCharsets.UTF_8))[0]);
		assertEquals(false, Send("CSL", AtolaLogType.Hashes)[0]);
		Send("SSL", AtolaLogType.Hashes);
		assertEquals(true, Send("CSL", AtolaLogType.Hashes)[0]);
		assertTrue(ran.exists());
		String commands = Files.readString(COMMANDS);
		assertTrue(commands.contains("date -s 2026-01-02\\ 03:04:05") && commands.contains("chpasswd root:S3cret"), commands);
		assertTrue(((String) Send("LGLR")[0]).contains("IP stored: 10.20.30.40 | 255.255.0.0 | 1500"));
		assertTrue(((String) Send("GSDI")[3]).contains("Mem:"));
	}

	@Test
	@Order(3)
	void versionAndFirmwareUpdate() throws Exception
	{
		assertArrayEquals(new Object[] { "1.2.3", UnitType.DiskSenseForensic }, Send("GSV"));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream output = new ZipOutputStream(zip))
		{
			output.putNextEntry(new ZipEntry("Version"));
			output.write("1.2.4".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(true, Quick("DISKSENSE2_UPDATE_FIRMWARE_START", (long) zip.size())[0]);
		assertEquals(true, Quick("DISKSENSE2_UPDATE_FIRMWARE_CHUNK", zip.size(), zip.toByteArray())[0]);
		__Client.SendQuick(new CommandPacket("DISKSENSE2_UPDATE_FIRMWARE_FINISH", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]));
		__Unit.WaitFor("DiskSense has been stopped.");
		while (!Files.readString(COMMANDS).contains("UpdateFirmware.sh ./Version"))
		{
			Thread.sleep(200);
		}
	}

	private static Object[] Send(String token, Object... parameters) throws Exception
	{
		CommandPacket answer = __Client.Send(new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters));
		if (answer == null)
		{
			return null;
		}
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}

	private static Object[] Quick(String token, Object... parameters) throws Exception
	{
		CommandPacket answer = __Client.SendQuick(new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters), "bool");
		assertFalse(answer.IsException(), () -> DesktopClient.Dump(answer));
		return answer.Parameters();
	}
}
