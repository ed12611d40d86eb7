package DalmeTix.AHCI.FIS;

import java.util.Arrays;

/**
 * The 256-byte received FIS area of an AHCI port, where the controller stores the last FIS of
 * each kind: the PIO setup FIS at 0x20 and the register device-to-host FIS at 0x40.
 */
public class ReceivedFis
{
	private static final int PIO_SETUP_FIS_OFFSET = 0x20;
	private static final int REGISTER_FIS_OFFSET = 0x40;

	private final PIOSetupFis __PioSetupFis;
	private final RegisterDevice2HostFis __RegisterFis;

	public ReceivedFis(byte[] byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");

		__PioSetupFis = new PIOSetupFis(Arrays.copyOfRange(byteData, PIO_SETUP_FIS_OFFSET, PIO_SETUP_FIS_OFFSET + RegisterDevice2HostFis.LENGTH));
		__RegisterFis = new RegisterDevice2HostFis(Arrays.copyOfRange(byteData, REGISTER_FIS_OFFSET, REGISTER_FIS_OFFSET + RegisterDevice2HostFis.LENGTH));
	}

	public PIOSetupFis PioSetupFis()
	{
		return __PioSetupFis;
	}

	public RegisterDevice2HostFis RegisterFis()
	{
		return __RegisterFis;
	}
}
