/*
 * Reads the fields of a host-to-device register FIS from a byte array, with each accessor taking
 * fixed offsets through the base class's Array lookup. Multi-byte values are assembled by Helper:
 * the LBA from offsets 4, 5 and 6 and then 8, 9 and 10, the feature from offsets 3 and 11, and the
 * sector count from offsets 12 and 13. Length reports a fixed 20 bytes, and the copy flag is only
 * stored for callers.
 */
package DalmeTix.AHCI.FIS;

import Common.Helper;

public class RegisterHost2DeviceFis extends BaseFis
{
	private final boolean __IsBufferCopyAllowed;
	public RegisterHost2DeviceFis(byte[] byteData)
	{
		super(byteData);
		// The single-argument constructor allows buffer copies by default.
		__IsBufferCopyAllowed = true;
	}
	public RegisterHost2DeviceFis(byte[] byteData, boolean isBufferCopyAllowed)
	{
		super(byteData);
		__IsBufferCopyAllowed = isBufferCopyAllowed;
	}
	public byte CBit()
	{
		// The shift sign-extends the byte, so the mask keeps only bit 7 of offset 1; for example,
		// 0x80 shifts to -1 and masks to 1.
		return (byte)((Array(1) >> 7) & 1);
	}
	public byte Command()
	{
		return Array(2);
	}
	public long LBA()
	{
		return Helper.ConvertByteParamsToLong(Array(4), Array(5), Array(6), Array(8), Array(9), Array(10));
	}
	public int Feature()
	{
		return Helper.ConvertByteParamsToInt(Array(3), Array(11));
	}
	public int SectorCount()
	{
		return Helper.ConvertByteParamsToInt(Array(12),Array(13));
	}
	public byte Device()
	{
		return Array(7);
	}
	public byte Control()
	{
		return Array(15);
	}

	@Override
	public String toString()
	{
		return String.format(
			"CBit: %x, Command: %xh, " +
			"Feature: %d, LBA: %d, SectorCount: %d, Control: %d, Device: %d",
			CBit(), Command(),
			Feature(), LBA(), SectorCount(), Control(), Device()
		);
	}

	@Override
	protected int Length()
	{
		return LENGTH;
	}

	public boolean IsBufferCopyAllowed()
	{
		return __IsBufferCopyAllowed;
	}

	public static final int LENGTH = 20;
}
