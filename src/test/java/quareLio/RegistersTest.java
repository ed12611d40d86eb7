package quareLio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import Communication.CommandPacket;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import desktopClient.DesktopClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The raw register and ATA command jobs (RB, WB, RW, WW, RS, RSI, GSFM, R, HR, PAC, PAC48, PACWUTS, AO,
 * CAO) through the desktop client's stand-in on a 64 MB image file behind SATA port 0.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RegistersTest
{
	private static RunningUnit __Unit;

	@BeforeAll
	static void Start() throws Exception
	{
		__Unit = new RunningUnit(64L << 20);
	}

	@AfterAll
	static void Exit() throws Exception
	{
		if (__Unit != null)
		{
			__Unit.close();
		}
	}

	@Test
	void registersAndCommandsReachTheDisk() throws Exception
	{
		byte[] sectors = new byte[1024];
		new Random(5).nextBytes(sectors);
		try (RandomAccessFile image = new RandomAccessFile(RunningUnit.Image(0), "rw"); DesktopClient client = __Unit.Client())
		{
			image.seek(5 * 512);
			image.write(sectors);
			client.Send(Command("IDC"));
			client.Send(Command("ID", ATADeviceLocation.dlMaster, 5000));

			// READ SECTORS (EXT) of LBA 5, two sectors, in the three forms
			byte[] read = { 0, 0, 2, 5, 0, 0, (byte) 0xE0, 0x20, 0 };
			assertArrayEquals(sectors, (byte[]) client.SendQuick(Command("PAC", DataDirection.ddIn, 5000, 1024, read, (short) 0xFC), "enum", "long", "bytes").Parameters()[2]);
			assertArrayEquals(sectors, (byte[]) client.SendQuick(Command("PACWUTS", DataDirection.ddIn, 5000, read, (short) 0xFC), "enum", "long", "bytes").Parameters()[2]);
			read[7] = 0x24;
			assertArrayEquals(sectors, (byte[]) client.SendQuick(Command("PAC48", DataDirection.ddIn, 5000, 1024, read, (short) 0xFC, new byte[9], (short) 0xFC), "enum", "long", "bytes").Parameters()[2]);

			// READ NATIVE MAX ADDRESS written register by register: the task file holds the last LBA, 0x1FFFF
			client.Send(Command("WB", IDERegister.ir6, (byte) 0xE0));
			client.Send(Command("WB", IDERegister.ir7, (byte) 0xF8));
			assertEquals(Arrays.asList((byte) -1, (byte) -1, (byte) 1), Arrays.asList(RB(client, IDERegister.ir3), RB(client, IDERegister.ir4), RB(client, IDERegister.ir5)));
			assertTrue(Text(client.Send(Command("RW", IDERegister.ir0, ATADeviceLocation.dlMaster))).contains("UnsupportedOperationException"));
			assertTrue(Text(client.Send(Command("WW", IDERegister.ir0, (short) 0))).contains("UnsupportedOperationException"));

			// An unknown command leaves ERR and ABRT in the status until a reset
			byte[] unknown = { 0, 0, 0, 0, 0, 0, (byte) 0xE0, (byte) 0xFF, 0 };
			for (String reset : new String[] { "R", "HR" })
			{
				assertEquals("ataERR", Text(client.SendQuick(Command("PAC", DataDirection.ddNone, 5000, 0, unknown, (short) 0xC0), "enum")));
				assertEquals("[81, 4]", Text(client.SendQuick(Command("RS", (byte) 0), "byte", "byte")));
				client.Send(reset.equals("R") ? Command("R", ATADeviceLocation.dlMaster) : Command("HR"));
				assertEquals("[80, 0]", Text(client.SendQuick(Command(reset.equals("R") ? "RSI" : "GSFM", (byte) 0), "byte", "byte")));
			}

			// AO aborts the next command; CAO takes a pending abort back
			byte[] identify = { 0, 0, 0, 0, 0, 0, (byte) 0xE0, (byte) 0xEC, 0 };
			CommandPacket pac = Command("PAC", DataDirection.ddIn, 5000, 512, identify, (short) 0xC0);
			client.Send(Command("AO"));
			assertEquals("ataUserAborted", Text(client.SendQuick(pac, "enum")));
			client.Send(Command("AO"));
			client.Send(Command("CAO"));
			assertEquals("ataOk", Text(client.SendQuick(pac, "enum")));
		}
	}

	private static CommandPacket Command(String token, Object... parameters)
	{
		return new CommandPacket(token, (byte) 0, (byte) 0, (byte) 0, false, parameters);
	}

	private static byte RB(DesktopClient client, IDERegister register) throws Exception
	{
		return (Byte) client.Send(Command("RB", register)).Parameters()[0];
	}

	private static String Text(CommandPacket answer)
	{
		Object[] parameters = answer.Parameters();
		return parameters.length == 1 ? String.valueOf(parameters[0]) : Arrays.toString(parameters);
	}
}
