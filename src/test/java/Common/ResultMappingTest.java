package Common;

import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The mapping between the ATA layer's results and the disk results that every job reports.
 */
class ResultMappingTest
{
	@Test
	void ataResultsBecomeDiskResults()
	{
		assertEquals(DiskResult.Ok, Helper.ConvertToDiskResultWithData(new ATAResultWithData(ATAResult.ataOk, 7, 64L)).DiskResult());
		assertEquals(64, Helper.ConvertToDiskResultWithData(new ATAResultWithData(ATAResult.ataOk, 7, 64L)).BytesProcessed());
		assertEquals(DiskResult.Aborted, Helper.ConvertToDiskResultWithData(new ATAResultWithData(ATAResult.ataUserAborted, 7)).DiskResult());
		assertEquals(DiskResult.Error, Helper.ConvertToDiskResultWithData(new ATAResultWithData(ATAResult.ataERR, 7, 64L)).DiskResult());
		assertEquals(0, Helper.ConvertToDiskResultWithData(new ATAResultWithData(ATAResult.ataERR, 7, 64L)).BytesProcessed());
		for (ATAResult timeout : new ATAResult[] { ATAResult.ataRDYTimeout, ATAResult.ataDRQTimeout, ATAResult.ataHangUp })
		{
			DiskResultWithData result = Helper.ConvertToDiskResultWithData(new ATAResultWithData(timeout, 7));
			assertEquals(DiskResult.Timeout, result.DiskResult());
			assertEquals(7, result.LongResult());
		}
	}

	@Test
	void diskResultsBecomeAtaResultsWithTimeInMicroseconds()
	{
		assertEquals(ATAResult.ataOk, Helper.ConvertToATAResultWithData(new DiskResultWithData(DiskResult.Ok, 0)).Result());
		assertEquals(ATAResult.ataERR, Helper.ConvertToATAResultWithData(new DiskResultWithData(DiskResult.Error, 0)).Result());
		assertEquals(ATAResult.ataRDYTimeout, Helper.ConvertToATAResultWithData(new DiskResultWithData(DiskResult.Timeout, 0)).Result());
		ATAResultWithData aborted = Helper.ConvertToATAResultWithData(new DiskResultWithData(DiskResult.Aborted, 0, 5, 3));
		assertEquals(ATAResult.ataUserAborted, aborted.Result());
		assertEquals(5000, aborted.Time());
		assertEquals(3, aborted.SectorInfo());
	}

	@Test
	void resultOfBytesCarriesDataAndOtherResultsCarryElapsedTime()
	{
		Result bytes = new Result(DiskResult.Ok, ByteBuffer.wrap(new byte[] { 1, 2, 3 }), 3).SetBytesResult();
		ATAResultWithData converted = Helper.ConvertToATAResultWithMillitime(bytes);
		assertEquals(ATAResult.ataOk, converted.Result());
		assertArrayEquals(new byte[] { 1, 2, 3 }, converted.Data());

		Result timedOut = new Result(DiskResult.Timeout).SetElapsedTime(3, TimeUnit.MILLISECONDS);
		assertEquals(ATAResult.ataRDYTimeout, Helper.ConvertToATAResultWithMillitime(timedOut).Result());
		assertEquals(3, Helper.ConvertToATAResultWithMillitime(timedOut).Time());
		assertEquals(3000000, Helper.ConvertToATAResultWithNanotime(timedOut).Time());
		assertEquals(ATAResult.ataUserAborted, Helper.ConvertToATAResultWithMillitime(new Result(DiskResult.Aborted)).Result());
	}
}
