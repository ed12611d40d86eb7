package DalmeTix;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

/**
 * Buffer the fill and erase jobs write from, with the fill type and pattern it currently holds,
 * so a continuing session reuses its content instead of filling it again. The buffer stays
 * allocated to its owner.
 */
public class PatternBuffer
{
	private final CopyBuffer __Buffer;
	private FillType __FillType;
	private String __Pattern;

	public PatternBuffer(int size, Object owner)
	{
		__Buffer = new CopyBuffer(size, "Pattern");
		__Buffer.Allocate(1, owner);
		__FillType = null;
		__Pattern = "";
	}

	public CopyBuffer Buffer()
	{
		return __Buffer;
	}

	/**
	 * Null until a content is set.
	 */
	public FillType FillType()
	{
		return __FillType;
	}

	public String Pattern()
	{
		return __Pattern;
	}

	/**
	 * Zeroes the buffer and forgets its content, so the next fill writes it anew.
	 */
	public void Clear()
	{
		__Buffer.FillWithZeroes();
		__FillType = null;
		__Pattern = "";
	}

	public void SetPatternType(FillType fillType, String pattern)
	{
		__FillType = fillType;
		__Pattern = pattern;
	}
}
