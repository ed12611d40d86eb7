package DalmeTix;

/**
 * A file of an exFAT target as listed to the client: name, size in bytes and creation time as
 * the file system stores it.
 */
public class FileOnTargetContainer
{
	private final String __Name;
	private final long __Size;
	private final long __Created;

	public FileOnTargetContainer(String name, long size, long created)
	{
		if (name == null)
			throw new IllegalArgumentException("name");

		__Name = name;
		__Size = size;
		__Created = created;
	}

	public String Name()
	{
		return __Name;
	}

	public long Size()
	{
		return __Size;
	}

	public long Created()
	{
		return __Created;
	}
}
