package DalmeTix;

import DalmeTix.Enums.ExFatFilePreviewResult;

/**
 * Outcome of opening a file on an exFAT target, with the file's size in bytes (0 when it could
 * not be opened).
 */
public class ExFatFileNameSizeContainer
{
	private final ExFatFilePreviewResult __Result;
	private final long __Size;

	public ExFatFileNameSizeContainer(ExFatFilePreviewResult result, long size)
	{
		if (result == null)
			throw new IllegalArgumentException("result");

		__Result = result;
		__Size = size;
	}

	public ExFatFilePreviewResult Result()
	{
		return __Result;
	}

	public long Size()
	{
		return __Size;
	}
}
