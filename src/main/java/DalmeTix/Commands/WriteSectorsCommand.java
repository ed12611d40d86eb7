package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Writes __LBCount sectors at __LBA, from a byte array or from a CopyBuffer, through the disk's
 * DoWriteSectors. The result carries the bytes written and the time in microseconds; an
 * exception ends up in the result for the caller to rethrow.
 */
public class WriteSectorsCommand extends ATADiskCommand<DiskResultWithData>
{
	protected final long __LBA;
	protected final int __LBCount;
	protected final byte[] __ByteData;
	protected final CopyBuffer __CopyBuffer;

	public WriteSectorsCommand(ATADisk disk, byte[] byteData, long LBA, int LBCount, int timeout)
	{
		this(disk, byteData, null, LBA, LBCount, timeout);

		if (byteData == null)
			throw new IllegalArgumentException("byteData");
	}

	public WriteSectorsCommand(ATADisk disk, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
	{
		this(disk, null, copyBuffer, LBA, LBCount, timeout);

		if (copyBuffer == null)
			throw new IllegalArgumentException("copyBuffer");
	}

	private WriteSectorsCommand(ATADisk disk, byte[] byteData, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
	{
		super(disk);
		__ByteData = byteData;
		__CopyBuffer = copyBuffer;
		__LBA = LBA;
		__LBCount = LBCount;
		__Timeout = timeout;
	}

	/**
	 * The data to write from position 0: the copy buffer itself, or the byte array copied to a
	 * direct buffer, which the native write calls need.
	 */
	protected ByteBuffer DataBuffer()
	{
		if (__CopyBuffer != null)
		{
			ByteBuffer buffer = __CopyBuffer.Buffer();
			buffer.position(0);
			return buffer;
		}

		ByteBuffer buffer = ByteBuffer.allocateDirect(__ByteData.length);
		buffer.put(__ByteData);
		buffer.position(0);
		return buffer;
	}

	/**
	 * A source disk under write protection is not written: the command fails without reaching the
	 * device, as every other write path of a protected source does.
	 */
	protected boolean IsWriteProtected()
	{
		return !__Disk.Channel().IsTarget() && GPIOMediator.Instance().IsWriteProtectedSource();
	}

	/**
	 * Reads a DoWriteSectors code as a read's is read: a timeout is bit 16 on IDE and exactly
	 * 0x10000 elsewhere; an error is a negative code, a code ATADisk.CheckDoWriteResult rejects,
	 * or a status byte (the low byte) with ERR set.
	 */
	protected DiskResult ToDiskResult(int writeResult)
	{
		boolean isTimeout = __Disk.Channel().Port() == PortCommutation.IDE
			? (writeResult & 0x10000) == 0x10000
			: writeResult == 0x10000;

		if (isTimeout)
			return DiskResult.Timeout;

		if (ATADisk.CheckDoWriteResult(writeResult) || ATAStatus.Create((byte)writeResult, (byte)(writeResult >> 8)).Error)
			return DiskResult.Error;

		return DiskResult.Ok;
	}

	@Override
	public void run()
	{
		__IsNew = false;
		DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);

		try
		{
			if (IsWriteProtected())
			{
				AtolaLogger.Write(String.format("Write (%d, %d) filtered by Write Protection", __LBA, __LBCount));
				return;
			}

			res = Write();
		}
		catch (Exception ex)
		{
			AtolaLogger.WriteError(ex);
			res = new DiskResultWithData(ex);
		}
		finally
		{
			// An abort overrides the result, as for reads.
			if (__Disk.IsAborted())
			{
				__Disk.CancelAbortCurrentOperation();
				res = DiskResultWithData.Create(DiskResult.Aborted, 0);
			}

			__Disk.SetLastWriteResult(res.DiskResult());
			__Result = res;
		}
	}

	/**
	 * Runs the device write under the channel's command lock.
	 */
	protected DiskResultWithData Write()
	{
		synchronized (__Disk.ChannelCommandLock())
		{
			int deviceId = OpenDevice(false, true);
			int transferSize = CalculateTransferSize(__LBCount);
			ByteBuffer buffer = DataBuffer();

			__StartTime = System.nanoTime();
			int writeResult = __Disk.DoWriteSectors(buffer, deviceId, __Disk.LBA48Supported(), __LBA, __LBCount);
			long time = CalculateCommandTime(__StartTime);

			DiskResult diskResult = ToDiskResult(writeResult);
			// As for reads, a failed write keeps the device code in LongResult and a good one the
			// time.
			DiskResultWithData res = diskResult == DiskResult.Ok
				? new DiskResultWithData(DiskResult.Ok, transferSize, time, 0)
				: new DiskResultWithData(diskResult, 0, writeResult, 0);
			res.SetOperationTime(time);
			return res;
		}
	}
}
