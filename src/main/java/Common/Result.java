/*
 * Carries the outcome of a disk operation: the DiskResultWithData fields plus a status buffer
 * parsed into an ATA descriptor, an optional data buffer and one typed payload. __Type selects the
 * payload (text, number, bytes, strings, blocks) and is set by the fluent Set* methods. Bytes()
 * fills byte data lazily from the data buffer. Elapsed time is kept in nanoseconds, with a
 * microsecond copy in __OperationTime. toString renders whichever payload __Type names.
 */
package Common;

import Common.Enums.DiskResult;
import Common.Enums.ResultType;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Result extends DiskResultWithData
{
	public static final int ERROR_SCSI_STATUS = 0x51;
	public static final int TIMEOUT_SCSI_STATUS = 0x10000;

	protected byte[] __SenseBuffer;
	protected ATAStatusReturnDescriptor __Descriptor;
	protected ByteBuffer __DataBuffer;
	protected int __DataBufferSize;
	protected Block[] __Blocks;
	protected String[] __Strings;
	protected String __Text;
	protected long __Number;
	protected ResultType __Type;
	protected long __ElapsedTime = 0;

	/**
	 * Result(true) maps to DiskResult.Ok and Result(false) to DiskResult.Error, each with a
	 * 32-byte status buffer.
	 */
	public static final Result OK = new Result(true);
	public static final Result Error = new Result(false);

	public Result(DiskResult diskResult, byte[] statusBuffer, ByteBuffer dataBuffer, int dataBufferSize)
	{
		super(diskResult,0);
		Preconditions.checkArgument(statusBuffer != null, "senseBuffer");
		Preconditions.checkArgument(diskResult != null, "diskResult");
		InitializeFields(statusBuffer, dataBuffer, dataBufferSize);
	}

	public Result(DiskResult diskResult, ByteBuffer dataBuffer, int dataBufferSize)
	{
		// Uses an empty status buffer for the descriptor.
		this(diskResult, new byte[0], dataBuffer, dataBufferSize);
	}

	public Result(DiskResultWithData resultWithData)
	{
		this(resultWithData, null, 0);
	}

	public Result(DiskResultWithData resultWithData, ByteBuffer dataBuffer, int dataBufferSize)
	{
		super(resultWithData.DiskResult(), resultWithData.BytesProcessed(), resultWithData.LongResult(), resultWithData.IntegerSubresult());
		// Uses a zeroed 32-byte status buffer. Byte data from the source is kept only when no data
		// buffer is given, so Bytes() returns it instead of copying from a buffer.
		InitializeFields(new byte[32], dataBuffer, dataBufferSize);
		byte[] bd = resultWithData.ByteData();
		if (dataBuffer == null && bd != null && bd.length > 0)
		{
			__ByteData = bd;
		}
	}

	public Result(DiskResult diskResult)
	{
		this(diskResult, new byte[32], null, 0);
	}

	public Result(boolean isOK)
	{
		this(isOK ? DiskResult.Ok : DiskResult.Error);
	}

	private void SetByteDataFromDataBuffer()
	{
		// Sized by __DataBufferSize; at zero an empty array is stored and the data buffer is never
		// read.
		__ByteData = new byte[__DataBufferSize];

		if (__DataBufferSize > 0)
		{
			Helper.GetBytesFromByteBuffer(__DataBuffer, __ByteData);
		}
	}

	/**
	 * Returns nanoseconds per unit, for example 1,000,000 for MILLISECONDS.
	 */
	private long GetUnitDivisor(TimeUnit unit)
	{
		long divisor = 1;

		if (TimeUnit.NANOSECONDS == unit)
		{
			divisor = 1;
		}

		else if (TimeUnit.MICROSECONDS == unit)
		{
			divisor = 1000;
		}

		else if (TimeUnit.MILLISECONDS == unit)
		{
			divisor = 1000 * 1000;
		}

		else if (TimeUnit.SECONDS == unit)
		{
			divisor = 1000 * 1000 * 1000;
		}

		else if (TimeUnit.MINUTES == unit)
		{
			divisor = 60L * 1000 * 1000 * 1000;
		}

		else if (TimeUnit.DAYS == unit)
		{
			// 24 * 60L switches to long arithmetic before the product 86,400,000,000,000 would
			// overflow an int.
			divisor = 24 * 60L * 60 * 1000 * 1000 * 1000;
		}

		return divisor;
	}

	private void InitializeFields(byte[] statusBuffer, ByteBuffer dataBuffer, int dataBufferSize)
	{
		__SenseBuffer = statusBuffer;
		__DataBuffer = dataBuffer;
		__DataBufferSize = dataBufferSize;
		__Blocks = new Block[0];
		__Type = ResultType.Nothing;
		__ByteData = null;
		// Built from the same array stored in __SenseBuffer.
		__Descriptor = new ATAStatusReturnDescriptor(statusBuffer);
		__Text = "";
		__Number = 0;
		__Strings = new String[0];
	}

	public Result SetNothingResult()
	{
		__Type = ResultType.Nothing;
		return this;
	}

	public Result SetTextResult(String value)
	{
		Preconditions.checkArgument(value != null, "value");
		__Text = value;
		__Type = ResultType.Text;
		return this;
	}

	public Result SetNumberResult(Long value)
	{
		Preconditions.checkArgument(value != null, "value");
		__Number = value;
		__Type = ResultType.Number;
		return this;
	}

	public Result SetBytesResult()
	{
		__Type = ResultType.Bytes;
		return this;
	}

	public Result SetBytesResult(final byte[] bytes)
	{
		// checkNotNull throws NullPointerException for null, unlike the IllegalArgumentException
		// checks elsewhere.
		__ByteData = Preconditions.checkNotNull(bytes);
		return SetBytesResult();
	}

	public Result SetStringsResultDeepCopy(final List<String> strings)
	{
		Preconditions.checkArgument(strings != null, "strings");

		// Copies the list into a new array; the String elements themselves are shared.
		String[] temp = new String[strings.size()];
		__Strings = strings.toArray(temp);
		__Type = ResultType.Strings;
		return this;
	}

	public Result SetStringsResult(String[] strings)
	{
		Preconditions.checkArgument(strings != null, "strings");
		__Strings = strings;
		__Type = ResultType.Strings;
		return this;
	}

	public Result SetBlocksResultDeepCopy(final List<Block> blocks)
	{
		Preconditions.checkArgument(blocks != null, "blocks");

		Block[] temp = new Block[blocks.size()];
		__Blocks = blocks.toArray(temp);
		__Type = ResultType.Blocks;
		return this;
	}

	public Result SetBlocksResultDeepCopy(final Block[] blocks)
	{
		Preconditions.checkArgument(blocks != null, "blocks");

		__Blocks = Arrays.copyOf(blocks, blocks.length);
		__Type = ResultType.Blocks;
		return this;
	}

	public void SetElapsedTimeInNs(long elapsed)
	{
		// A non-positive value leaves __ElapsedTime unchanged but still sets __OperationTime. For
		// example, 2,500,000 ns gives 2,500 µs.
		if (elapsed > 0)
		{
			__ElapsedTime = elapsed;
		}
		__OperationTime = elapsed / CommonConstants.NANOSECS_IN_MICROSEC;
	}

	public Result SetElapsedTime(long elapsed, TimeUnit timeUnit)
	{
		Preconditions.checkArgument(timeUnit != null, "timeUnit");
		// For example, 3 ms becomes 3,000,000 ns and an __OperationTime of 3,000. A non-positive
		// value changes neither field.
		if (elapsed > 0)
		{
			long divisor = GetUnitDivisor(timeUnit);
			__ElapsedTime = elapsed * divisor;
			__OperationTime = __ElapsedTime / CommonConstants.NANOSECS_IN_MICROSEC;
		}
		return this;
	}

	public ByteBuffer DataBuffer()
	{
		return __DataBuffer;
	}

	public byte[] SenseBuffer()
	{
		return __SenseBuffer;
	}

	public ResultType Type()
	{
		return __Type;
	}

	public byte[] Bytes()
	{
		// The first call copies from the data buffer and caches the copy; later calls return the
		// same array.
		if (__ByteData == null)
		{
			SetByteDataFromDataBuffer();
		}

		return  __ByteData;
	}

	public String Text()
	{
		return __Text;
	}

	public String Dump()
	{
		byte[] bytes = Bytes();
		return Helper.BytesToHexView(bytes);
	}

	public long Number()
	{
		return __Number;
	}

	public Block[] Blocks()
	{
		return __Blocks;
	}

	public boolean OK()
	{
		return __DiskResult == DiskResult.Ok;
	}

	public boolean IsNotOK()
	{
		return !OK();
	}

	public boolean Timeout()
	{
		return __DiskResult == DiskResult.Timeout;
	}

	public boolean Aborted()
	{
		return __DiskResult == DiskResult.Aborted;
	}

	public boolean Error()
	{
		// Same as IsNotOK(), so Timeout and Aborted also count as errors.
		return  __DiskResult != DiskResult.Ok;
	}

	@Override
	public String toString()
	{
		String result;
		if (__Type == ResultType.Nothing)
		{
			// The DiskResult name with any "scsi" substring removed.
			result = __DiskResult.name().replace("scsi","");
		}

		else if (__Type == ResultType.Blocks)
		{
			result = Helper.BlocksToText(__Blocks);
		}

		else if (__Type == ResultType.Bytes)
		{
			result = Dump() + "\r\n";
		}

		else if (__Type == ResultType.Number)
		{
			result = Helper.Fs(__Number);
		}

		else if (__Type == ResultType.Text)
		{
			result = __Text;
		}

		else if (__Type == ResultType.Strings)
		{
			result = Joiner.on("\r\n").join(__Strings);
		}

		else
		{
			throw new UnsupportedOperationException("");
		}

		// An empty rendering, such as empty text or no strings, falls back to
		// Helper.ToString(this).
		if (result.isEmpty())
		{
			result = Helper.ToString(this);
		}
		return result;
	}

	public ATAStatusReturnDescriptor ATAStatusDescriptor()
	{
		return __Descriptor;
	}

	public long ElapsedTimeInMs()
	{
		return ElapsedTime(TimeUnit.MILLISECONDS);
	}

	public long ElapsedTime(TimeUnit unit)
	{
		Preconditions.checkArgument(unit != null, "timeUnit");
		long divisor = GetUnitDivisor(unit);
		// Integer division truncates, so 2,999,999 ns reports as 2 ms.
		return __ElapsedTime / divisor;
	}

	public String[] Strings()
	{
		return __Strings;
	}
}
