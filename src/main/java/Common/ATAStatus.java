package Common;

/**
 * ATA status and error registers as read from a device, with the status bits as fields: bit 0
 * Error, 1 Index, 2 Corr, 3 Dreq, 4 Drsc, 5 Wrflt, 6 Ready, 7 Busy.
 */
public class ATAStatus
{
	private static final byte READY_STATUS = 0x50;

	public final boolean Error;
	private final boolean Index;
	private final boolean Corr;
	public final boolean Dreq;
	public final boolean Drsc;
	private final boolean Wrflt;
	public final boolean Ready;
	public final boolean Busy;

	private final byte __StatusByte;
	private final byte __ErrorByte;

	protected ATAStatus(byte statusByte, byte errorByte)
	{
		__StatusByte = statusByte;
		__ErrorByte = errorByte;

		Error = (statusByte & 0x01) != 0;
		Index = (statusByte & 0x02) != 0;
		Corr = (statusByte & 0x04) != 0;
		Dreq = (statusByte & 0x08) != 0;
		Drsc = (statusByte & 0x10) != 0;
		Wrflt = (statusByte & 0x20) != 0;
		Ready = (statusByte & 0x40) != 0;
		Busy = (statusByte & 0x80) != 0;
	}

	public static ATAStatus Create(byte statusByte, byte errorByte)
	{
		return new ATAStatus(statusByte, errorByte);
	}

	/**
	 * DRDY and DSC set, no error: the status of an idle device that has finished its command.
	 */
	public static ATAStatus ReadyStatus()
	{
		return new ATAStatus(READY_STATUS, (byte)0);
	}

	public byte StatusByte()
	{
		return __StatusByte;
	}

	public byte ErrorByte()
	{
		return __ErrorByte;
	}

	/**
	 * Status in the low byte and error in the next one, as the native read calls return them:
	 * status 0x51 with error 0x04 gives 0x0451.
	 */
	public int AsInt()
	{
		return (__StatusByte & 0xFF) | ((__ErrorByte & 0xFF) << 8);
	}

	/**
	 * False for the bit combinations no attached device reports: all zero (nothing on the bus),
	 * all of BSY, DRDY, DSC, CORR and DF set (a floating bus), and the other impossible
	 * combinations the AHCI port state rejects as well.
	 */
	public boolean IsValid()
	{
		if (Corr && Wrflt && Busy && Ready && Drsc ||
			!Error && !Index && !Corr && !Dreq && !Drsc && !Wrflt && !Ready && !Busy ||
			!Corr && !Busy && !Ready && !Drsc ||
			Ready && Wrflt && Drsc && Dreq && Corr && Index ||
			Ready && !Drsc && !Busy ||
			!Ready && Drsc && !Busy ||
			Wrflt && Ready && !Busy && !Corr && !Dreq && !Drsc && !Error && !Index)
		{
			return false;
		}

		return true;
	}

	/**
	 * Ready to take a command: not busy, DRDY and DSC set and a valid combination, the condition
	 * the channels' ready waits end on.
	 */
	public boolean IsReady()
	{
		return !Busy && Ready && Drsc && IsValid();
	}

	@Override
	public String toString()
	{
		return String.format("Status: %02X, Error: %02X", __StatusByte & 0xFF, __ErrorByte & 0xFF);
	}
}
