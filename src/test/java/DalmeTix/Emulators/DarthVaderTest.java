package DalmeTix.Emulators;

import DalmeTix.Fakes;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The bad-sector emulator the client sets up: ranges that fail reads (and writes when marked),
 * with an error byte or as a timeout, only while activated.
 */
class DarthVaderTest
{
	private final Fakes.Channel __Channel = new Fakes.Channel();

	private void Setup()
	{
		// 100..199 fails reads with UNC (0x40); 500..509 fails reads and writes as a timeout.
		DarthVader.Destroy(__Channel,
			new long[] { 100, 500 },
			new long[] { 199, 509 },
			new boolean[] { false, true },
			new long[] { 0, 0 },
			new boolean[] { false, true },
			new byte[] { 0x40, 0x10 });
	}

	@Test
	void rangesFailOnlyOnceActivated()
	{
		Setup();
		assertTrue(DarthVader.GetDestructionATAStatus(__Channel, 150, 1, true).IsOK());
		assertNull(DarthVader.GetCurrent(__Channel));

		DarthVader.Activate(__Channel);
		assertTrue(DarthVader.GetStatus(__Channel));

		ATAResultWithData read = DarthVader.GetDestructionATAStatus(__Channel, 90, 16, true);
		assertEquals(ATAResult.ataERR, read.Result());
		assertEquals(100, read.LBA());
		assertEquals(0x4051, read.Feature());
		assertEquals(0x40, DarthVader.GetCurrent(__Channel).ReadError(150, 1).ErrorByte());

		DarthVader.Deactivate(__Channel);
		assertTrue(DarthVader.GetDestructionStatus(__Channel, 150, 1, true).OK());
		DarthVader.Restore(__Channel);
		assertFalse(DarthVader.GetStatus(__Channel));
	}

	@Test
	void writesFailOnlyInRangesMarkedForWrites()
	{
		Setup();
		DarthVader.Activate(__Channel);

		assertEquals(DiskResult.Ok, DarthVader.GetDestructionStatus(__Channel, 100, 100, false).DiskResult());
		assertEquals(DiskResult.Timeout, DarthVader.GetDestructionStatus(__Channel, 505, 8, false).DiskResult());
		// Sectors 200..499 lie between the ranges.
		assertTrue(DarthVader.GetDestructionATAStatus(__Channel, 200, 300, true).IsOK());
		assertEquals(ATAResult.ataRDYTimeout, DarthVader.GetDestructionATAStatus(__Channel, 200, 301, true).Result());

		DarthVader.Restore(__Channel);
	}
}
