package DalmeTix.SCSI;

/**
 * The 512-byte DEVICE CONFIGURATION IDENTIFY data (DCO) sent with DEVICE CONFIGURATION SET. The
 * disks fill in the signature and checksum bytes (510, 511) in place before sending it.
 */
public class DeviceConfigurationIdentifySector
{
	private final byte[] __Data;

	/**
	 * Keeps the caller's array itself.
	 */
	public DeviceConfigurationIdentifySector(byte[] data)
	{
		if (data == null)
			throw new IllegalArgumentException("data");

		__Data = data;
	}

	public byte[] Data()
	{
		return __Data;
	}
}
