package Communication;

import Common.Enums.DiskResult;
import Common.TransferSource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The generic command body: what the unit writes, read back through the formatter and the adapter.
 */
class BinaryDataFormatterTest
{
	@Test
	void everyValueKindComesBackAsWritten() throws ClassNotFoundException
	{
		CommandPacket command = new CommandPacket("GSFM", (byte) 1, (byte) 2, (byte) 3, true, new Object[] {
				"text é Диск", 'c', 42, (byte) -5, (short) -300, 1L << 40, true, 2.5d, 1.25f, DiskResult.Timeout,
				new byte[] { 1, -2, 3 }, new String[] { "a", "bc" }, new TransferSource((byte) 4, (byte) 5, (byte) 6), null
		});
		CommandPacketAdapter adapter = new CommandPacketAdapter();

		byte[] payload = new BinaryDataFormatter().Serialize(adapter.TransformToDataPacket(command));
		CommandPacket read = adapter.TransformToCommandPacket(new BinaryDataFormatter().Deserialize(payload));

		assertEquals("GSFM", read.CommandName());
		assertEquals(1, read.ControllerIndex());
		assertEquals(2, read.ChannelIndex());
		assertEquals(3, read.DeviceIndex());
		assertTrue(read.IsException());
		Object[] values = read.Parameters();
		assertEquals(14, values.length);
		for (int i = 0; i < 10; i++)
		{
			assertEquals(command.Parameters()[i], values[i], "parameter " + i);
		}
		assertArrayEquals(new byte[] { 1, -2, 3 }, (byte[]) values[10]);
		assertArrayEquals(new String[] { "a", "bc" }, (String[]) values[11]);
		TransferSource source = (TransferSource) values[12];
		assertEquals(4, source.ControllerIndex());
		assertEquals(5, source.ChannelIndex());
		assertEquals(6, source.DeviceIndex());
		assertEquals(null, values[13]);
	}

	@Test
	void clientClassNamesFindTheUnitsClassesAndPairsCannotChange() throws Exception
	{
		CommunicationClassMapping.Map("Common.TransferSource", "Client.BlockSource");
		CommunicationClassMapping.Map("Common.TransferSource", "Client.BlockSource");

		assertSame(TransferSource.class, CommunicationClassMapping.GetServerClass("Client.BlockSource"));
		assertSame(TransferSource.class, CommunicationClassMapping.GetServerClass("Common.TransferSource"));
		assertThrows(CommunicationException.class, () -> CommunicationClassMapping.Map("Common.Block", "Client.BlockSource"));
	}
}
