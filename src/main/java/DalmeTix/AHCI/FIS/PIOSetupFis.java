package DalmeTix.AHCI.FIS;

/**
 * PIO setup FIS (type 0x5F), sent by the device before a PIO data phase. Its task file is laid
 * out as in the register device-to-host FIS, and byte 15 holds the status the device takes once
 * the data phase ends.
 */
public class PIOSetupFis extends RegisterDevice2HostFis
{
	public PIOSetupFis(byte[] byteData)
	{
		super(byteData);
	}

	public byte EndStatus()
	{
		return Array(15);
	}
}
