package Common;

import Common.Enums.DiskResult;

/**
 * Outcome of a disk operation: the DiskResult plus the byte count, optional data, the ATA
 * status and error registers, the operation time in microseconds, a long and an int value
 * whose meaning depends on the operation (LBA, time, sector size...), and the exception that
 * ended the operation, if any.
 */
public class DiskResultWithData
{
	protected DiskResult __DiskResult;
	protected int __BytesProcessed;
	protected long __LongResult;
	protected int __IntegerSubresult;
	protected byte[] __ByteData;
	protected long __OperationTime;
	protected byte __StatusRegister;
	protected byte __ErrorRegister;
	protected Exception __Exception;

	/**
	 * The disk result may be null, which callers read as "no status".
	 */
	public DiskResultWithData(DiskResult diskResult, int bytesProcessed)
	{
		this(diskResult, bytesProcessed, 0L, 0);
	}

	public DiskResultWithData(DiskResult diskResult, int bytesProcessed, long longResult, int integerSubresult)
	{
		__DiskResult = diskResult;
		__BytesProcessed = bytesProcessed;
		__LongResult = longResult;
		__IntegerSubresult = integerSubresult;
		__ByteData = new byte[0];
		__OperationTime = 0;
		__StatusRegister = 0;
		__ErrorRegister = 0;
		__Exception = null;
	}

	/**
	 * Keeps the caller's array itself, not a copy. A null array is stored as an empty one.
	 */
	public DiskResultWithData(DiskResult diskResult, byte[] byteData, int bytesProcessed)
	{
		this(diskResult, bytesProcessed);
		__ByteData = byteData == null ? new byte[0] : byteData;
	}

	/**
	 * An Error result with no bytes processed that carries the exception for the caller to
	 * rethrow.
	 */
	public DiskResultWithData(Exception exception)
	{
		this(DiskResult.Error, 0);
		__Exception = exception;
	}

	public static DiskResultWithData Create(DiskResult diskResult, int bytesProcessed)
	{
		return new DiskResultWithData(diskResult, bytesProcessed);
	}

	/**
	 * Placeholder for an operation that produced nothing: Error, no bytes, no data.
	 */
	public static DiskResultWithData CreateEmpty()
	{
		return new DiskResultWithData(DiskResult.Error, 0);
	}

	public DiskResult DiskResult()
	{
		return __DiskResult;
	}

	public int BytesProcessed()
	{
		return __BytesProcessed;
	}

	public long LongResult()
	{
		return __LongResult;
	}

	public void SetLongResult(long value)
	{
		__LongResult = value;
	}

	public int IntegerSubresult()
	{
		return __IntegerSubresult;
	}

	public void SetIntegerSubresult(int value)
	{
		__IntegerSubresult = value;
	}

	/**
	 * Empty when the operation carried no data. A Result keeps it null until its Bytes() is
	 * first called.
	 */
	public byte[] ByteData()
	{
		return __ByteData;
	}

	/**
	 * Operation time in microseconds.
	 */
	public long OperationTime()
	{
		return __OperationTime;
	}

	public void SetOperationTime(long microseconds)
	{
		__OperationTime = microseconds;
	}

	public void SetStatus(byte statusRegister, byte errorRegister)
	{
		__StatusRegister = statusRegister;
		__ErrorRegister = errorRegister;
	}

	public byte StatusRegister()
	{
		return __StatusRegister;
	}

	public byte ErrorRegister()
	{
		return __ErrorRegister;
	}

	/**
	 * The exception that ended the operation, or null when it ended normally.
	 */
	public Exception Exception()
	{
		return __Exception;
	}
}
