package DalmeTix;

import DalmeTix.Enums.ListFilesOnTargetResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of listing the files of an exFAT target: the files and the free space in bytes, both
 * empty when the listing failed.
 */
public class ListFilesOnTargetContainer
{
	private final ListFilesOnTargetResult __Result;
	private final List<FileOnTargetContainer> __Files;
	private final long __FreeSpace;

	public ListFilesOnTargetContainer(ListFilesOnTargetResult result)
	{
		this(result, new ArrayList<>(), 0);
	}

	public ListFilesOnTargetContainer(ListFilesOnTargetResult result, List<FileOnTargetContainer> files, long freeSpace)
	{
		if (result == null)
			throw new IllegalArgumentException("result");
		if (files == null)
			throw new IllegalArgumentException("files");

		__Result = result;
		__Files = files;
		__FreeSpace = freeSpace;
	}

	public ListFilesOnTargetResult Result()
	{
		return __Result;
	}

	public List<FileOnTargetContainer> Files()
	{
		return __Files;
	}

	public long FreeSpace()
	{
		return __FreeSpace;
	}
}
