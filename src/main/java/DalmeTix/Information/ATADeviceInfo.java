package DalmeTix.Information;

import DalmeTix.Enums.ATADeviceLocation;

/**
 * A device slot of a channel, as the drives configuration sent to the client describes it. The
 * packet serializer reads the fields.
 */
public class ATADeviceInfo
{
	private final ATADeviceLocation __Location;

	public ATADeviceInfo(ATADeviceLocation location)
	{
		if (location == null)
			throw new IllegalArgumentException("location");

		__Location = location;
	}
}
