package DalmeTix.AHCI.FIS;

/**
 * A frame information structure as raw bytes. The array is kept, not copied, so a FIS built over
 * a pooled array can hand that array back to the pool through Array().
 */
public abstract class BaseFis
{
	private final byte[] __ByteData;

	protected BaseFis(byte[] byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		if (byteData.length < Length())
			throw new IllegalArgumentException("byteData.length < " + Length());

		__ByteData = byteData;
	}

	/**
	 * Size of this kind of FIS in bytes.
	 */
	protected abstract int Length();

	public byte[] Array()
	{
		return __ByteData;
	}

	public byte Array(int index)
	{
		return __ByteData[index];
	}

	/**
	 * Byte 0 of every FIS: 0x27 register host to device, 0x34 register device to host, 0x5F PIO
	 * setup.
	 */
	public byte FisType()
	{
		return __ByteData[0];
	}
}
