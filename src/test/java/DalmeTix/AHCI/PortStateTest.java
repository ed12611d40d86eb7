package DalmeTix.AHCI;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules an AHCI port's register snapshot is judged by. The snapshot is filled as the native
 * UpdatePortState would fill it; the channel is only its owner, so it is made without running
 * its constructor, which opens the port.
 */
class PortStateTest
{
	private static PortState StateWith(int taskFileData, int commandAndStatus, int commandIssue, int interruptStatus) throws Exception
	{
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		AHCIChannel channel = (AHCIChannel)((sun.misc.Unsafe)unsafeField.get(null)).allocateInstance(AHCIChannel.class);

		PortState state = new PortState(channel);
		ByteBuffer registers = ByteBuffer.allocateDirect(0x80).order(ByteOrder.LITTLE_ENDIAN);
		registers.putInt(16, interruptStatus);
		registers.putInt(24, commandAndStatus);
		registers.putInt(32, taskFileData);
		registers.putInt(56, commandIssue);

		Field buffer = PortState.class.getDeclaredField("__Buffer");
		buffer.setAccessible(true);
		buffer.set(state, registers);
		return state;
	}

	@Test
	void taskFileGivesStatusAndErrorBytes() throws Exception
	{
		PortState state = StateWith(0x0451, 1, 0, 0);

		assertEquals(0x51, state.StatusByte());
		assertEquals(0x04, state.ErrorByte());
		assertTrue(state.IsErrorStatus());
		assertFalse(state.IsBusyStatus());
	}

	@Test
	void readyNeedsDrdyAndDscWithoutBusyOrDrq() throws Exception
	{
		assertTrue(StateWith(0x50, 1, 0, 0).IsReadyStatus());
		assertFalse(StateWith(0xD0, 1, 0, 0).IsReadyStatus());
		assertFalse(StateWith(0x58, 1, 0, 0).IsReadyStatus());
		// DRDY without DSC and a floating bus are not statuses a drive reports.
		assertFalse(StateWith(0x40, 1, 0, 0).IsValidStatus());
		assertFalse(StateWith(0xFF, 1, 0, 0).IsValidStatus());
		assertTrue(StateWith(0x00, 0, 0, 0).IsZeroStatus());
	}

	@Test
	void commandSlotAndEngineBits() throws Exception
	{
		PortState running = StateWith(0xD0, 1, 1, PortState.IS_PIO_SETUP_FIS_RECEIVED);
		assertFalse(running.IsCommandCompleted());
		assertTrue(running.CommandEngineStarted());
		assertTrue(running.HasReceivedFis());

		PortState stopped = StateWith(0x50, 0, 2, PortState.IS_OVERFLOW_ERROR);
		// Only slot 0 counts; a command in slot 1 does not keep slot 0 busy.
		assertTrue(stopped.IsCommandCompleted());
		assertFalse(stopped.CommandEngineStarted());
		assertTrue(stopped.IsDataOverflow());
	}
}
