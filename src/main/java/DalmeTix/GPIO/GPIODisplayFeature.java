package DalmeTix.GPIO;

/**
 * Feature values for the display. TECHCOMMAND carries a GPIODisplayTechCommand value.
 */
final class GPIODisplayFeature
{
	// служебная команда управления индикатором (см. GPIODisplayTechCommand)
	public static final byte TECHCOMMAND    = (byte)0x00;
	public static final byte SET_CHARACTER  = (byte)0x01;
	public static final byte SET_TEXT       = (byte)0x02;
}
