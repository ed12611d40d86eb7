package Common;

/**
 * Charsets that Helper can encode and decode with. Index() is the position of the charset's
 * encoder and decoder in Helper's arrays, and the number the host sends and receives for it.
 */
public enum HelperCharset
{
	UTF8(0),
	UTF16LE(1),
	UTF16BE(2),
	US_ASCII(3);

	private final int __Index;

	HelperCharset(int index)
	{
		__Index = index;
	}

	public int Index()
	{
		return __Index;
	}

	/**
	 * Returns the charset with the given index; an unknown index throws IllegalArgumentException.
	 */
	public static HelperCharset FromI(int index)
	{
		for (HelperCharset charset : values())
		{
			if (charset.__Index == index)
			{
				return charset;
			}
		}

		throw new IllegalArgumentException("Unknown charset index: " + index);
	}
}
