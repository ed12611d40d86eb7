package DalmeTix.GPIO;

/**
 * Per the notes below, turning channel 3 on packs as 0x31: channel in the high nibble, value in
 * the low nibble. CHIP_ID replies 0x47 for the multichannel unit and 0x57 for IDE.
 */
final class GPIOFeature
{
	public static final byte WRITE_PROTECTION   = (byte)0x06;

	// 0..5    т.е. Get_Power
	// 6..11   т.е. Fault_Signal
	// 12      LED1 отвечает за внешние LED многоканального изделия и LED в IDE изделии
	// 13      LED2 отвечает за внутренний LED многоканального изделия
	public static final byte UNIT_READY         = (byte)0x0E;

	//0x0F    Cчитывание состояния кнопки «Сервис» (для многоканального изделия)
	public static final byte SERVICE_BUTTON     = (byte)0x0F;
	// включение/выключение питания задаваемого канала, принимает полубайт
	// значения, где 4 младших бита определяют значение питания, а старшие
	// биты - номер канала (0..5 для многоканального изделия)
	public static final byte CHANGE_POWER       = (byte)0x10;
	// Включение/выключение задаваемого светодиода. Принимает полубайт
	// значений, где 4 младших бита определяют значение состояния
	// светодиода, а старшие - номер светодиода (2 для многоканального,
	// внутреннего и внешнего, 12 для IDE)
	public static final byte CHANGE_LED         = (byte)0x11;
	// индикатор работы с диском, Bit 0 - R/W, Bit 1 – FL
	public static final byte OPERATION_LEDS     = (byte)0x12;

	// для определения типа изделия: для многоканального 0х47, для IDE
	// 0х57
	public static final byte CHIP_ID            = (byte)0x13;
}
