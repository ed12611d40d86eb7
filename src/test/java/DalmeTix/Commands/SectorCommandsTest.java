package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Fakes;

import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import com.google.common.collect.ImmutableList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sector reads and writes decode the device's answer: status in the low byte, error in the next,
 * and the timeout and error codes of the native calls.
 */
class SectorCommandsTest
{
	private Fakes.Disk __Disk;

	@BeforeEach
	void SetUp()
	{
		CopyBufferManager.Instance().Configure(2, 64 * 1024, ImmutableList.of());
		__Disk = new Fakes.Disk(new Fakes.Channel(), Fakes.IdentifyData("M", "S", "F", 1 << 20, true));
	}

	private CopyBuffer Read(int readCode)
	{
		__Disk.ReadCode = readCode;
		ReadSectorsCommand command = new ReadSectorsCommand(__Disk);
		command.Set(100, 8, IOMode.DMA, 1000, false);
		command.run();
		CopyBuffer result = command.Result();
		CopyBufferManager.Instance().Free(result);
		return result;
	}

	@Test
	void readReportsTheStatusAndErrorTheDeviceReturned()
	{
		CopyBuffer ok = Read(0x50);
		assertEquals(DiskResult.Ok, ok.DiskResult());
		assertEquals(8 * 512, ok.Size());
		assertEquals(0x50, ok.Result().StatusRegister());

		CopyBuffer failed = Read(0x0451);
		assertEquals(DiskResult.Error, failed.DiskResult());
		assertEquals(0, failed.Size());
		assertEquals(0x51, failed.Result().StatusRegister());
		assertEquals(0x04, failed.Result().ErrorRegister());
		assertEquals(DiskResult.Error, __Disk.LastReadResult().DiskResult());
	}

	@Test
	void timeoutAndNegativeCodesAreTimeoutAndError()
	{
		assertEquals(DiskResult.Timeout, Read(0x10000).DiskResult());
		assertEquals(DiskResult.Error, Read(-1).DiskResult());
		assertTrue(ATADisk.CheckDoReadResult(ATADisk.TIMEOUT_STATUS));
		assertFalse(ATADisk.CheckDoReadResult(0x10000));
	}

	@Test
	void writeDecodesTheDeviceCodeAsAReadDoes()
	{
		Fakes.Disk target = new Fakes.Disk(new Fakes.Channel((byte)1), Fakes.IdentifyData("M", "S", "F", 1 << 20, true));
		byte[] data = new byte[2 * 512];

		target.WriteCode = 0x50;
		WriteSectorsCommand command = new WriteSectorsCommand(target, data, 10, 2, 1000);
		command.run();
		assertEquals(DiskResult.Ok, command.Result().DiskResult());
		assertEquals(1024, command.Result().BytesProcessed());

		target.WriteCode = 0x0451;
		command = new WriteSectorsCommand(target, data, 10, 2, 1000);
		command.run();
		assertEquals(DiskResult.Error, command.Result().DiskResult());
		assertEquals(DiskResult.Error, target.LastWriteResult().DiskResult());
	}

	@Test
	void statusBitsAndValidity()
	{
		ATAStatus status = ATAStatus.Create((byte)0xD0, (byte)0x00);
		assertTrue(status.Busy && status.Ready && status.Drsc);
		assertFalse(status.IsReady());

		assertTrue(ATAStatus.Create((byte)0x50, (byte)0).IsReady());
		// Nothing on the bus reads as 0x00; a floating bus as 0xFF.
		assertFalse(ATAStatus.Create((byte)0x00, (byte)0).IsValid());
		assertFalse(ATAStatus.Create((byte)0xFF, (byte)0xFF).IsValid());
		assertEquals(0x0451, ATAStatus.Create((byte)0x51, (byte)0x04).AsInt());
	}
}
