package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

import java.util.Arrays;

/**
 * Outcome of an identify on a channel together with the data the device returned (the 512-byte
 * IDENTIFY DEVICE block for ATA devices, empty when nothing answered).
 */
public class ATAIdentifyStatusWithData
{
	/**
	 * Byte ranges of the identify block that name a device: serial number (words 10..19),
	 * firmware revision (words 23..26) and model (words 27..46).
	 */
	private static final int SERIAL_OFFSET = 20, SERIAL_LENGTH = 20;
	private static final int FIRMWARE_OFFSET = 46, FIRMWARE_LENGTH = 8;
	private static final int MODEL_OFFSET = 54, MODEL_LENGTH = 40;

	protected final ATAIdentifyStatus __Status;
	protected final byte[] __DeviceInfo;

	/**
	 * A status without identify data, for devices described by other means (an iSCSI LUN).
	 */
	public ATAIdentifyStatusWithData(ATAIdentifyStatus status)
	{
		this(status, new byte[0]);
	}

	/**
	 * Keeps the caller's array itself; a null array is stored as an empty one.
	 */
	public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo)
	{
		if (status == null)
			throw new IllegalArgumentException("status");

		__Status = status;
		__DeviceInfo = deviceInfo == null ? new byte[0] : deviceInfo;
	}

	public ATAIdentifyStatus Status()
	{
		return __Status;
	}

	public byte[] DeviceInfo()
	{
		return __DeviceInfo;
	}

	/**
	 * Word 0 bit 2 of the identify data: the device powered up in standby (PUIS) and needs a
	 * spin-up before it answers fully. False without identify data.
	 */
	public boolean IsPuisActive()
	{
		return __DeviceInfo.length > 0 && (__DeviceInfo[0] & 4) == 4;
	}

	/**
	 * True when this identify block names the same drive as the device's own identify data:
	 * model, serial number and firmware revision bytes are all equal. Blocks too short to hold
	 * them never match.
	 */
	public boolean ModelSerialFirmwareEquals(ATADevice device)
	{
		if (device == null)
			throw new IllegalArgumentException("device");

		byte[] other = device.IdentifyData();

		return RangeEquals(__DeviceInfo, other, MODEL_OFFSET, MODEL_LENGTH)
			&& RangeEquals(__DeviceInfo, other, SERIAL_OFFSET, SERIAL_LENGTH)
			&& RangeEquals(__DeviceInfo, other, FIRMWARE_OFFSET, FIRMWARE_LENGTH);
	}

	private static boolean RangeEquals(byte[] first, byte[] second, int offset, int length)
	{
		if (first == null || second == null || first.length < offset + length || second.length < offset + length)
			return false;

		return Arrays.equals(first, offset, offset + length, second, offset, offset + length);
	}
}
