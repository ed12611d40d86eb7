package Common;

import Common.Enums.ATAResult;

/**
 * Outcome of a low-level ATA command: the ATAResult, the time or byte count reported by the
 * channel, a sector info value (bytes transferred, or the LBA once a scan sets it), the data
 * read, the feature value sent to the client and the shadow registers (LBA, sector count,
 * device) read back from the device.
 */
public class ATAResultWithData
{
	protected ATAResult __Result;
	protected long __Time;
	protected long __SectorInfo;
	protected byte[] __Data;
	protected int __Feature;
	protected int __ErrorRegister;
	protected long __LBA;
	protected int __SectorCount;
	protected byte __DeviceRegister;

	public ATAResultWithData(ATAResult result, long time)
	{
		this(result, time, 0L, null);
	}

	public ATAResultWithData(ATAResult result, long time, long sectorInfo)
	{
		this(result, time, sectorInfo, null);
	}

	/**
	 * The sector info is the data length, so a one-sector read of 512 bytes reports 512 through
	 * SectorInfo() as well as through Time() when 512 is passed as the time.
	 */
	public ATAResultWithData(ATAResult result, long time, byte[] data)
	{
		this(result, time, data == null ? 0L : data.length, data);
	}

	/**
	 * Keeps the caller's array itself, not a copy. A null array is stored as an empty one.
	 */
	public ATAResultWithData(ATAResult result, long time, long sectorInfo, byte[] data)
	{
		if (result == null)
			throw new IllegalArgumentException("result");

		__Result = result;
		__Time = time;
		__SectorInfo = sectorInfo;
		__Data = data == null ? new byte[0] : data;
		__Feature = 0;
		__ErrorRegister = 0;
		__LBA = 0L;
		__SectorCount = 0;
		__DeviceRegister = 0;
	}

	/**
	 * A fresh ataERR result with zero time, for failures outside the device command itself.
	 */
	public static ATAResultWithData Error()
	{
		return new ATAResultWithData(ATAResult.ataERR, 0L);
	}

	public ATAResult Result()
	{
		return __Result;
	}

	public boolean IsOK()
	{
		return __Result == ATAResult.ataOk;
	}

	/**
	 * RDY and DRQ timeouts and a hang-up count as timeouts, as in Helper.ConvertToDiskResultWithData.
	 */
	public boolean IsTimeout()
	{
		return __Result == ATAResult.ataRDYTimeout
			|| __Result == ATAResult.ataDRQTimeout
			|| __Result == ATAResult.ataHangUp;
	}

	/**
	 * True for every result other than ataOk, including timeouts and aborts, like Result.Error().
	 */
	public boolean IsError()
	{
		return !IsOK();
	}

	/**
	 * Time of the command in the unit its producer used (usually nanoseconds). Some channel
	 * paths store the transferred byte count here instead.
	 */
	public long Time()
	{
		return __Time;
	}

	public void SetTime(long time)
	{
		__Time = time;
	}

	public long SectorInfo()
	{
		return __SectorInfo;
	}

	public void SetSectorInfo(long sectorInfo)
	{
		__SectorInfo = sectorInfo;
	}

	/**
	 * Never null; empty when the command returned no data.
	 */
	public byte[] Data()
	{
		return __Data;
	}

	public int Feature()
	{
		return __Feature;
	}

	public void SetFeature(int feature)
	{
		__Feature = feature;
	}

	public long LBA()
	{
		return __LBA;
	}

	public void SetLBA(long lba)
	{
		__LBA = lba;
	}

	public int SectorCount()
	{
		return __SectorCount;
	}

	public void SetSectorCount(int sectorCount)
	{
		__SectorCount = sectorCount;
	}

	/**
	 * Stores the task file read back from the device. The error register is kept apart from
	 * Feature, so a feature value already set (such as the error and status bytes of a failed
	 * verify) is not overwritten.
	 */
	public void SetShadowRegisters(int errorRegister, long lba, int sectorCount, byte deviceRegister)
	{
		__ErrorRegister = errorRegister;
		__LBA = lba;
		__SectorCount = sectorCount;
		__DeviceRegister = deviceRegister;
	}
}
