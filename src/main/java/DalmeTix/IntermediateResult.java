package DalmeTix;

import DalmeTix.Enums.IntermediateType;

import Common.ATAStatus;
import Common.Block;
import Common.Enums.DiskResult;

/**
 * One line of the log a long job sends to the client: a block result (type None, the disk
 * result, LBA, sector count and the ATA status of a failure) or an event of the job (another
 * type, with its number in the LBA field, such as the pass number or the LBA jumped to).
 * AdditionalInfo holds flags: bit 0 set when the job was running backwards, bit 1 when the
 * block was recovered with read long.
 */
public class IntermediateResult
{
	private static final byte REVERSE_DIRECTION_FLAG = 0x01;
	private static final byte READ_LONG_FLAG = 0x02;

	private final IntermediateType __Type;
	private final DiskResult __DiskResult;
	private final long __Lba;
	private final int __LbCount;
	private final ATAStatus __Status;
	private final byte __AdditionalInfo;

	public IntermediateResult(IntermediateType type, DiskResult diskResult, long lba, int lbCount, ATAStatus status, byte additionalInfo)
	{
		if (type == null)
			throw new IllegalArgumentException("type");
		if (diskResult == null)
			throw new IllegalArgumentException("diskResult");
		if (status == null)
			throw new IllegalArgumentException("status");

		__Type = type;
		__DiskResult = diskResult;
		__Lba = lba;
		__LbCount = lbCount;
		__Status = status;
		__AdditionalInfo = additionalInfo;
	}

	/**
	 * A result whose LBA the log does not carry.
	 */
	public IntermediateResult(IntermediateType type, DiskResult diskResult, int lbCount, ATAStatus status)
	{
		this(type, diskResult, 0L, lbCount, status, (byte)0);
	}

	/**
	 * An event covering sectors, reported as passed.
	 */
	public IntermediateResult(IntermediateType type, long lba, int lbCount)
	{
		this(type, DiskResult.Ok, lba, lbCount, ATAStatus.ReadyStatus(), (byte)0);
	}

	/**
	 * An event with one number, carried in the LBA field.
	 */
	public IntermediateResult(IntermediateType type, long value)
	{
		this(type, value, 0);
	}

	public IntermediateResult(IntermediateType type)
	{
		this(type, 0L, 0);
	}

	/**
	 * A block that failed a normal read but was read with read long.
	 */
	public static IntermediateResult CreateReadLongResult(Block block, boolean isReverseDirection)
	{
		byte flags = (byte)(READ_LONG_FLAG | (isReverseDirection ? REVERSE_DIRECTION_FLAG : 0));
		return new IntermediateResult(IntermediateType.None, DiskResult.Ok, block.LBA(), block.CountAsInt(), ATAStatus.ReadyStatus(), flags);
	}

	/**
	 * A block that could not be read, with the status the device reported for it.
	 */
	public static IntermediateResult CreateError(Block block, DiskResult diskResult, ATAStatus status, byte additionalInfo)
	{
		return new IntermediateResult(IntermediateType.None, diskResult, block.LBA(), block.CountAsInt(), status, additionalInfo);
	}

	public IntermediateType Type()
	{
		return __Type;
	}

	/**
	 * The ordinal of the disk result, as the client reads it.
	 */
	public int DiskResultAsInt()
	{
		return __DiskResult.ordinal();
	}

	public long Lba()
	{
		return __Lba;
	}

	public int LbCount()
	{
		return __LbCount;
	}

	public ATAStatus Status()
	{
		return __Status;
	}

	public byte AdditionalInfo()
	{
		return __AdditionalInfo;
	}
}
