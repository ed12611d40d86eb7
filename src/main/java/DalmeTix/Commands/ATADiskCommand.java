package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.CommonConstants;

/**
 * Base of the read and write commands a disk runs, directly or on its common thread. A command
 * holds its parameters and, once run, its result of type T.
 */
public abstract class ATADiskCommand<T> implements Runnable
{
	protected final ATADisk __Disk;
	protected T __Result;
	/**
	 * Set when the command gets new parameters, so a reused instance is known to be fresh.
	 */
	protected boolean __IsNew;
	protected int __Timeout;
	/**
	 * System.nanoTime() when the device call started.
	 */
	protected long __StartTime;

	protected ATADiskCommand(ATADisk disk)
	{
		if (disk == null)
			throw new IllegalArgumentException("disk");

		__Disk = disk;
		__IsNew = true;
		__Timeout = 0;
		__StartTime = 0L;
	}

	/**
	 * Null until the command has run.
	 */
	public T Result()
	{
		return __Result;
	}

	protected int OpenDevice(boolean readMode, boolean writeMode)
	{
		return __Disk.OpenDevice(readMode, writeMode);
	}

	/**
	 * Bytes moved for the given number of sectors: 8 sectors of 512 bytes give 4096.
	 */
	protected int CalculateTransferSize(int sectorCount)
	{
		return sectorCount * __Disk.SectorSize();
	}

	/**
	 * Microseconds since startTime, a System.nanoTime() value; never negative.
	 */
	protected long CalculateCommandTime(long startTime)
	{
		long elapsed = System.nanoTime() - startTime;
		return elapsed < 0 ? 0L : elapsed / CommonConstants.NANOSECS_IN_MICROSEC;
	}

	/**
	 * Makes the channel report a failed command (DRDY, DSC and ERR set) after a device error.
	 */
	protected void SetErrorStatus()
	{
		__Disk.Channel().EmulateStatus((byte)0x51);
	}
}
