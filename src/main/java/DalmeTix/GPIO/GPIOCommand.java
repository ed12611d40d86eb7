package DalmeTix.GPIO;

/**
 * Command byte values for GPIO transfers. Codes 0x01 and 0x0B are not assigned here. The spelling
 * DISPAY is referenced by GPIOMainDevice.
 */
final class GPIOCommand
{
	public static final byte NOP            = (byte)0x00;
	public static final byte RESET          = (byte)0x02;
	public static final byte GET_FEATURE    = (byte)0x03;
	public static final byte SET_FEATURE    = (byte)0x04;

	// электроизмерения
	public static final byte MEASURE        = (byte)0x05;
	// пищалка
	public static final byte BEEP           = (byte)0x06;
	// Загрузчик
	public static final byte LDR_FLASH_WR   = (byte)0x07;
	// Чтение FLASH
	public static final byte FLASH_RD       = (byte)0x08;
	// Чтение буфера M (выгрузка лога)
	public static final byte READ_M_BUFFER  = (byte)0x09;
	// Запись FW во FLASH
	public static final byte FW_FLASH_WR    = (byte)0x0A;
	// Состояние изделия
	public static final byte UNIT_STATE     = (byte)0x0C;
	// Выбор активного канала
	public static final byte SELECT_CM      = (byte)0x0D;
	// Вывод числа или символа на индикатор
	public static final byte DISPAY         = (byte)0x0E;

	public static final byte RGBLED         = (byte)0x0F;
}
