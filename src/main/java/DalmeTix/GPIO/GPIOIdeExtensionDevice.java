/*
 * GPIO USB device for the IDE extension, registered with chip id 1. After each power command it
 * keeps a single power state and reports changes to the event handler as channel 8. Each
 * Initialize result is forwarded to the handler as the IDE state.
 */
package DalmeTix.GPIO;

import Common.ShellHelper;

public class GPIOIdeExtensionDevice extends GPIOUsbDevice
{
	GPIOIdeExtensionDevice(Object operationLock)
	{
		super(IDE_EXTENSION_GPIO_CHIP_ID, operationLock);
	}

	@Override
	protected void BeforeUsbBulkWrite(byte command, byte[] allBytes)
	{

	}

	@Override
	protected void AfterUsbBulkWrite(byte[] bytes)
	{
		if (GPIOMediator.IsPowerCommand(bytes))
		{
			// byte 7 holds the power value
			boolean isOn = bytes[7] == 1;

			// channel 8 is reported for the IDE extension
			if (__EventHandler != null && isOn != __IdePowerState)
				__EventHandler.OnPowerChange(8, isOn);

			// The state is updated even when there is no handler, so later commands compare
			// against the latest value sent.
			__IdePowerState = isOn;
		}
	}

	@Override
	protected void AfterUsbBulkRead(byte[] bytes, byte commandType)
	{

	}

	@Override
	public boolean Initialize()
	{
		boolean result = super.Initialize();
		if (__EventHandler != null)
			__EventHandler.InIdeStateChange(result);
		return result;
	}

	@Override
	protected boolean CanInitialize()
	{
		String output = ShellHelper.RunShellCommandFull("lsusb | grep a71a:6830").Output();
		// Empty lsusb output means the extension is not attached.
		if (output.isEmpty())
			return false;

		// Exactly one matching USB device is required, and two or more matches prevent
		// initialization.
		return output.split("\n").length == 1;
	}

	private volatile boolean __IdePowerState = false;

	public static final int IDE_EXTENSION_GPIO_CHIP_ID = 1;
}
