package DalmeTix.SCSI;

/**
 * ATA status kept by channels whose devices have no task file (USB, SAS, Thunderbolt): the
 * channel sets busy, ready and error as its commands start and end, and reports the result as
 * status and error bytes. A new emulation reads as no device (all zero).
 */
public class ATAStatusEmulation
{
	private static final byte BUSY = (byte)0x80;
	/**
	 * DRDY together with DSC, as a ready ATA device reports.
	 */
	private static final byte READY = 0x50;
	private static final byte ERROR = 0x01;
	/**
	 * ABRT: the command failed, with no more precise reason known.
	 */
	private static final byte ABORTED_ERROR = 0x04;

	private volatile boolean __IsBusy;
	private volatile boolean __IsReady;
	private volatile boolean __IsError;

	public void SetBusy(boolean value)
	{
		__IsBusy = value;
	}

	public void SetReady(boolean value)
	{
		__IsReady = value;
	}

	public void SetError(boolean value)
	{
		__IsError = value;
	}

	/**
	 * A ready device reads 0x50, with ERR 0x51; busy adds 0x80.
	 */
	public byte StatusByte()
	{
		byte status = 0;

		if (__IsBusy)
			status |= BUSY;
		if (__IsReady)
			status |= READY;
		if (__IsError)
			status |= ERROR;

		return status;
	}

	public byte ErrorByte()
	{
		return __IsError ? ABORTED_ERROR : 0;
	}
}
