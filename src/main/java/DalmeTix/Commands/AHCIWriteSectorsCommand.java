package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIDisk;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;

/**
 * Write command of an AHCI disk: the FIS writes straight from the copy buffer. Write protection
 * of a source port is enforced by the channel for every FIS.
 */
public class AHCIWriteSectorsCommand extends WriteSectorsCommand
{
	private final AHCIDisk __AHCIDisk;

	public AHCIWriteSectorsCommand(AHCIDisk disk, byte[] byteData, long LBA, int LBCount, int timeout)
	{
		super(disk, byteData, LBA, LBCount, timeout);
		__AHCIDisk = disk;
	}

	public AHCIWriteSectorsCommand(AHCIDisk disk, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
	{
		super(disk, copyBuffer, LBA, LBCount, timeout);
		__AHCIDisk = disk;
	}

	@Override
	protected DiskResultWithData Write()
	{
		ATAResult waitResult = __AHCIDisk.WaitBeforeReadWrite();
		if (waitResult != ATAResult.ataOk)
			return DiskResultWithData.Create(DiskResult.Timeout, 0);

		CopyBuffer buffer = __CopyBuffer;
		if (buffer == null)
		{
			buffer = new CopyBuffer(__ByteData.length);
			buffer.FillBuffer(__ByteData);
		}

		int transferSize = CalculateTransferSize(__LBCount);
		ATAResultWithData writeResult = __AHCIDisk.DoWriteWithResult(buffer, transferSize, __LBA, __LBCount, __Timeout);
		DiskResultWithData res = Helper.ConvertToDiskResultWithData(writeResult);
		// The channel reports nanoseconds; the result holds microseconds.
		res.SetOperationTime(writeResult.Time() / 1000);
		return res;
	}
}
