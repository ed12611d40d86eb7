package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;

/**
 * Placeholder for a channel slot where no device has been identified. It holds no identify data
 * and owns nothing, so stopping or uninstalling it does nothing.
 */
public class ATAUnknownDevice extends ATADevice
{
	public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int deviceId)
	{
		super(channel, location, deviceId, new byte[0]);
	}

	@Override
	public void Uninstall()
	{
	}

	@Override
	public void Stop()
	{
	}
}
