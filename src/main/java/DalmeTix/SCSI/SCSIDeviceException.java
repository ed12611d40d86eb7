package DalmeTix.SCSI;

/**
 * A SCSI device that could not be initialised: no disk letters, no Linux device, or a failed
 * identify or inquiry.
 */
public class SCSIDeviceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SCSIDeviceException(String message)
	{
		super(message);
	}
}
