package DalmeTix.AHCI.FIS;

/**
 * Register device-to-host FIS (type 0x34), the task file a device sends back when a command
 * ends: status and error (bytes 2 and 3), the LBA bytes around the device register, and the sector count.
 */
public class RegisterDevice2HostFis extends BaseFis
{
	public static final int LENGTH = 20;

	public RegisterDevice2HostFis(byte[] byteData)
	{
		super(byteData);
	}

	public byte Lba0()
	{
		return Array(4);
	}

	public byte Lba1()
	{
		return Array(5);
	}

	public byte Lba2()
	{
		return Array(6);
	}

	public byte Device()
	{
		return Array(7);
	}

	public byte Lba3()
	{
		return Array(8);
	}

	public byte Lba4()
	{
		return Array(9);
	}

	public byte Lba5()
	{
		return Array(10);
	}

	public byte CountLow()
	{
		return Array(12);
	}

	public byte CountHigh()
	{
		return Array(13);
	}

	@Override
	protected int Length()
	{
		return LENGTH;
	}
}
