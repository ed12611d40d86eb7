package DalmeTix.SCSI;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * Identify outcome of a SCSI device that does not answer ATA identify: the device information
 * gathered from its inquiry and capacity; the identify data is the inquiry data.
 */
public class SCSIIdentifyStatusWithData extends ATAIdentifyStatusWithData
{
	private final SCSIDeviceInfo __DeviceInformation;

	public SCSIIdentifyStatusWithData(ATAIdentifyStatus status, SCSIDeviceInfo deviceInformation)
	{
		super(status, deviceInformation.InquiryData());
		__DeviceInformation = deviceInformation;
	}

	public SCSIDeviceInfo SCSIDeviceInformation()
	{
		return __DeviceInformation;
	}
}
