package DalmeTix.Information;

import DalmeTix.Enums.PortCommutation;

/**
 * A channel of a controller in the drives configuration sent to the client: its device slots,
 * its position in the controller and the kind of port. The packet serializer reads the fields.
 */
public class ATAChannelInfo
{
	private final ATADeviceInfo[] __Devices;
	private final byte __Index;
	private final PortCommutation __Port;

	public ATAChannelInfo(ATADeviceInfo[] devices, byte index, PortCommutation port)
	{
		if (devices == null)
			throw new IllegalArgumentException("devices");

		__Devices = devices;
		__Index = index;
		__Port = port;
	}
}
