package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Write command of a disk that is not on a channel of its own (an encrypted volume over another
 * disk): DoWriteSectors is called without the channel lock, which the underlying disk takes.
 */
public class WriteSectorsCommandSimple extends WriteSectorsCommand
{
	public WriteSectorsCommandSimple(ATADisk disk, byte[] byteData, long LBA, int LBCount, int timeout)
	{
		super(disk, byteData, LBA, LBCount, timeout);
	}

	public WriteSectorsCommandSimple(ATADisk disk, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
	{
		super(disk, copyBuffer, LBA, LBCount, timeout);
	}

	@Override
	protected DiskResultWithData Write()
	{
		int transferSize = CalculateTransferSize(__LBCount);
		ByteBuffer buffer = DataBuffer();

		__StartTime = System.nanoTime();
		int writeResult = __Disk.DoWriteSectors(buffer, __Disk.DeviceHandle(), __Disk.LBA48Supported(), __LBA, __LBCount);
		long time = CalculateCommandTime(__StartTime);

		DiskResult diskResult = ToDiskResult(writeResult);
		DiskResultWithData res = diskResult == DiskResult.Ok
			? new DiskResultWithData(DiskResult.Ok, transferSize, time, 0)
			: new DiskResultWithData(diskResult, 0, writeResult, 0);
		res.SetOperationTime(time);
		return res;
	}
}
