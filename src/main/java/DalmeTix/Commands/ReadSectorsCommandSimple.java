package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Read command of a disk that is not on a channel of its own (an encrypted volume over another
 * disk): it calls DoReadSectors directly, without the channel lock, IRQ or status emulation,
 * and leaves those to the underlying disk.
 */
public class ReadSectorsCommandSimple extends ReadSectorsCommand
{
	public ReadSectorsCommandSimple(ATADisk device)
	{
		super(device);
	}

	@Override
	public void run()
	{
		__IsNew = false;
		DiskResultWithData res = DiskResultWithData.CreateEmpty();
		CopyBuffer copyBuffer = SetupBuffer(res);
		if (copyBuffer == null)
			return;

		try
		{
			int transferSize = CalculateTransferSize(__LBCount);
			ByteBuffer byteBuffer = copyBuffer.Buffer();
			byteBuffer.position(0);

			__StartTime = System.nanoTime();
			int readResult = __Disk.DoReadSectors(byteBuffer, __Disk.DeviceHandle(), __Disk.LBA48Supported(),
				true, __LBA, __LBCount, __Timeout);
			long time = CalculateCommandTime(__StartTime);

			if (ATADisk.CheckDoReadResult(readResult))
			{
				res = new DiskResultWithData(DiskResult.Error, 0, readResult, 0);
				copyBuffer.SetResultAndSize(res, 0);
			}
			else
			{
				res = new DiskResultWithData(DiskResult.Ok, new byte[0], transferSize);
				res.SetLongResult(time);
				copyBuffer.SetResultAndSize(res, transferSize);
			}
			res.SetOperationTime(time);
		}
		catch (Exception ex)
		{
			AtolaLogger.WriteError(ex);
			res = new DiskResultWithData(ex);
			copyBuffer.Setup(res, 0);
		}
		finally
		{
			__Disk.SetLastReadResult(res.DiskResult());
			__Result = copyBuffer;
		}
	}
}
