/*
 * Byte codes for the display technical commands: clear, set position and home.
 */
package DalmeTix.GPIO;

final class GPIODisplayTechCommand
{
	public static final byte CLEAR = (byte)0x01;
	public static final byte SET_POSITION = (byte)0x80;
	public static final byte HOME = (byte)0x02;
}
