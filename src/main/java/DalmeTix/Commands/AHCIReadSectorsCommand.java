package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.IOMode;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;

/**
 * Read command of an AHCI disk: the FIS reads straight into the copy buffer (a native buffer of
 * the port when it is one), so the data is not copied through a ByteBuffer as DoReadSectors
 * does. The port's status and error bytes go into the result.
 */
public class AHCIReadSectorsCommand extends ReadSectorsCommand
{
	private final AHCIDisk __AHCIDisk;

	public AHCIReadSectorsCommand(AHCIDisk disk)
	{
		super(disk);
		__AHCIDisk = disk;
	}

	@Override
	public void run()
	{
		// Read long goes through the generic path, which reads one sector through SCT or READ LONG.
		if (__UseReadLong)
		{
			super.run();
			return;
		}

		__IsNew = false;
		DiskResultWithData res = DiskResultWithData.CreateEmpty();
		CopyBuffer copyBuffer = SetupBuffer(res);
		if (copyBuffer == null)
			return;

		try
		{
			ATAResult waitResult = __AHCIDisk.WaitBeforeReadWrite();
			if (waitResult != ATAResult.ataOk)
			{
				res = DiskResultWithData.Create(DiskResult.Timeout, 0);
				copyBuffer.SetResultAndSize(res, 0);
				return;
			}

			int transferSize = CalculateTransferSize(__LBCount);
			ATAResultWithData readResult = __AHCIDisk.DoReadWithResult(copyBuffer, __Mode, transferSize, __LBA, __LBCount, __Timeout);
			// As the imager takes it: from the bad-sector emulator while one is on for the channel.
			DarthVader emulator = DarthVader.GetCurrent(__AHCIDisk.Channel());
			ATAStatus status = emulator != null ? emulator.ReadError(__LBA, __LBCount) : __AHCIDisk.ReadStatusImmediate();

			res = Helper.ConvertToDiskResultWithData(readResult);
			res.SetStatus(status.StatusByte(), status.ErrorByte());
			// The channel reports nanoseconds; the result holds microseconds.
			res.SetOperationTime(readResult.Time() / 1000);
			copyBuffer.SetResultAndSize(res, res.DiskResult() == DiskResult.Ok ? transferSize : 0);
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
			if (__Disk.IsAborted())
			{
				__Disk.CancelAbortCurrentOperation();
				res = DiskResultWithData.Create(DiskResult.Aborted, 0);
				copyBuffer.Setup(res, 0);
			}
			__Result = copyBuffer;
		}
	}
}
