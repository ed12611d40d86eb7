/*
 * Reads a block of sectors into a pooled copy buffer and always leaves that buffer, with its
 * result attached, in __Result. Set stores the LBA, count, mode, timeout and read-long choice, and
 * run then allocates the buffer, opens the device and issues either a regular read or a
 * single-sector read-long. A timeout, a negative result or an error status produces a zero-size
 * result. The finally block records the last read result, turns a pending abort into an Aborted
 * result and stamps the command time.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

public class ReadSectorsCommand extends ATADiskCommand<CopyBuffer>
{
	protected long __LBA;
	protected int __LBCount;
	/**
	 * Passed to GetCopyBuffer, which rejects values of zero or below.
	 */
	protected int __AllocationCount = 1;
	protected IOMode __Mode;

	protected boolean __UseReadLong;

	@Override
	public void run()
	{
		DiskResultWithData res = DiskResultWithData.CreateEmpty();
		// A null buffer means allocation failed, and SetupBuffer has already stored an error
		// buffer in __Result.
		CopyBuffer copyBuffer = SetupBuffer(res);
		if (copyBuffer == null)
			return;

		boolean isOperationCompleted = false;
		long time = 0L;
		// The whole read runs while holding the channel's command lock, so commands on the same
		// channel do not interleave.
		synchronized (__Disk.ChannelCommandLock())
		{
			try
			{
				int deviceId;
				try
				{
					// If opening fails, this return still passes through the finally block, which
					// records the error result.
					deviceId = OpenDevice(true, false);
				}
				catch (Exception ex)
				{
					AtolaLogger.WriteError(ex);
					res = new DiskResultWithData(ex);
					copyBuffer.Setup(res, 0);
					return;
				}

				int transferSize = CalculateTransferSize(__LBCount);

				ByteBuffer byteBuffer = copyBuffer.Buffer();
				byteBuffer.position(0);
				// The buffer must already hold the full transfer, because it is never grown here.
				if (transferSize > byteBuffer.capacity())
					throw new UnsupportedOperationException("ScsiReadSectorsCommand: transferSize > byteBuffer.capacity()");

				int readResult;
				ATAStatus status;
				__StartTime = System.nanoTime();

				if (!__UseReadLong)
				{
					__Disk.Channel().TurnOnIRQ();
					boolean useDMA = __Mode.equals(IOMode.DMA);
					readResult = __Disk.DoReadSectors(byteBuffer, deviceId, __Disk.LBA48Supported(),
						useDMA, __LBA, __LBCount, __Timeout);
					// The low byte and the next byte up go to ATAStatus.Create; for example,
					// 0x0451 gives 0x51 and 0x04.
					status = ATAStatus.Create(
						(byte)(readResult & 0xFF),
						(byte)(readResult >> 8)
					);
					// The timeout code 0x10000 is positive, so it must be tested here, before the
					// negative-result check, to be reported as Timeout.
					if (IsTimeout(readResult))
					{
						res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, readResult, status);
						return;
					}
					if (readResult < 0)
					{
						res = SetZeroDataResult(copyBuffer, DiskResult.Error, readResult, status);
						return;
					}
				}
				else
				{
					// A read-long handles only one sector, and readResult is zero because its
					// status comes from a separate immediate status read.
					if (__LBCount > 1)
						throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
					readResult = 0x00;
					ATAResultWithData readLongRes = __Disk.ReadLong(__LBA, __Timeout);
					status = __Disk.ReadStatusImmediate();
					copyBuffer.EnsurePositionLimit();
					byteBuffer.put(readLongRes.Data());
					// The position is rewound so that consumers read the data from the start.
					byteBuffer.position(0);
				}

				// Set only when the device was actually reached, so that the finally block stamps
				// the timing only for real reads.
				isOperationCompleted = true;
				time = CalculateCommandTime(__StartTime);
				// An error status also causes the channel to emulate the error byte and marks the
				// command as failed, with no data returned.
				if (status.Error)
				{
					res = SetZeroDataResult(copyBuffer, DiskResult.Error, readResult, status);
					__Disk.Channel().EmulateError(status.ErrorByte());
					SetErrorStatus();
					return;
				}

				// On success the data stays in the copy buffer, and the result carries an empty
				// array together with the transfer size.
				res = new DiskResultWithData(DiskResult.Ok, new byte[0], transferSize);
				res.SetStatus(status.StatusByte(), status.ErrorByte());
				copyBuffer.SetResultAndSize(res, transferSize);
				__Result = copyBuffer;
				return;
			}
			catch (Exception ex)
			{
				AtolaLogger.WriteError(ex);
				res = new DiskResultWithData(ex);
				copyBuffer.Setup(res, 0);
			}
			finally
			{
				// res holds whatever outcome was last assigned, including exception and
				// early-return cases.
				__Disk.SetLastReadResult(res.DiskResult());
				// An abort overrides any outcome and clears the pending abort flag, so the next
				// command starts clean.
				if (__Disk.IsAborted())
				{
					__Disk.CancelAbortCurrentOperation();
					res = DiskResultWithData.Create(DiskResult.Aborted, 0);
					copyBuffer.Setup(res, 0);
				}
				if (isOperationCompleted)
				{
					if (copyBuffer.Result() == null)
					{
						throw new UnsupportedOperationException(
							"ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null"
						);
					}
					// The same elapsed time is written both as the long result and as the
					// operation time.
					copyBuffer.Result().SetLongResult(time);
					copyBuffer.Result().SetOperationTime(time);
				}

				__Result = copyBuffer;
			}
		}
	}

	/**
	 * Builds a failed result with no data, stores it in the buffer with size 0 and publishes the
	 * buffer as the command result.
	 */
	protected DiskResultWithData SetZeroDataResult(CopyBuffer copyBuffer, DiskResult scsiResult, int readCommandResult, ATAStatus status)
	{
		DiskResultWithData res = new DiskResultWithData(scsiResult, 0, readCommandResult, 0);

		res.SetStatus(status.StatusByte(), status.ErrorByte());
		copyBuffer.SetResultAndSize(res, 0);
		__Result = copyBuffer;
		return res;
	}

	/**
	 * When null, SetupBuffer allocates a fresh buffer from the manager on each run.
	 */
	private CopyBuffer __CopyBuffer = null;

	public ReadSectorsCommand(ATADisk device)
	{
		super(device);
	}

	protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException
	{
		if (allocationCount <= 0)
		{
			throw new IllegalArgumentException("allocationCount <= 0");
		}
		CopyBuffer buffer;
		try
		{
			// Any allocation failure is logged with the block and model and then rethrown to
			// SetupBuffer.
			buffer = CopyBufferManager.Instance().AllocateCommonBuffer(allocationCount, __Disk);
		}
		catch (CopyBufferAllocationException ex)
		{
			AtolaLogger.WriteError(String.format(
				"Buffer is not allocated for block (%d, %d). Device: %s",
				__LBA, __LBCount, __Disk.ToModelString()
			));
			throw ex;
		}
		return buffer;
	}

	protected CopyBuffer SetupBuffer(DiskResultWithData res)
	{
		CopyBuffer copyBuffer;
		try
		{
			if (__CopyBuffer == null)
				copyBuffer = GetCopyBuffer(__AllocationCount);
			else copyBuffer = __CopyBuffer;
		}
		catch (CopyBufferAllocationException ex)
		{
			AtolaLogger.WriteCritical(ex);
			__Result = new CopyBuffer(new DiskResultWithData(ex));
			return null;
		}

		__Result = copyBuffer;

		copyBuffer.Setup(res, 0);
		return copyBuffer;
	}

	/**
	 * Resets __IsNew and clears __Result, so a reused command starts with no result left from its
	 * previous run.
	 */
	public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong, int allocationCount)
	{
		__IsNew = true;
		__Result = null;
		__LBA = LBA;
		__LBCount = LBCount;
		__Timeout = timeOut;
		__Mode = mode;
		__UseReadLong = useReadLong;
		__AllocationCount = allocationCount;
	}

	public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong)
	{
		Set(LBA, LBCount, mode, timeOut, useReadLong, 1);
	}

	public long LBA()
	{
		return __LBA;
	}

	public int LBCount()
	{
		return __LBCount;
	}

	/**
	 * On an IDE port the timeout flag is bit 16 among other bits, while other ports must return
	 * exactly 0x10000; for example, 0x10050 counts as a timeout only on IDE.
	 */
	private boolean IsTimeout(int readResult)
	{
		return (__Disk.Channel().Port() == PortCommutation.IDE) ?
				((readResult & 0x10000) == 0x10000) :
				(readResult == 0x10000);
	}

	protected static final int DEFAULT_TIMEOUT = 20000;
}
