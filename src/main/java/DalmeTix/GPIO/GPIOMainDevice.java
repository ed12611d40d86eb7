/*
 * GPIO USB device for the main board, with chip id 0. It caches the power state of six channels
 * and notifies the event handler only when a power command changes a channel. Display commands are
 * throttled against a stopwatch that is restarted after each display reply. The write-protection
 * flag is refreshed from unit-state replies, and initialization failures are logged once until the
 * next Initialize.
 */
package DalmeTix.GPIO;

import Common.AtolaLogger;
import Common.Helper;
import Common.ShellHelper;

import com.google.common.base.Stopwatch;
import com.google.common.collect.MapMaker;

import common.ExtensionsKt;

import java.util.concurrent.ConcurrentMap;

public class GPIOMainDevice extends GPIOUsbDevice
{
	private boolean __IsWriteProtectionEnabled;

	GPIOMainDevice(Object operationLock)
	{
		super(MAIN_GPIO_CHIP_ID, operationLock);
		// All six channels start as off, so the first power-on command sent for a channel raises a
		// change event.
		__ChannelToPowerState = new MapMaker().initialCapacity(6).makeMap();

		for (int i = 0; i < 6; i++)
			__ChannelToPowerState.put(i, false);
	}

	@Override
	public boolean Initialize()
	{
		// Clearing the flag lets the next failure after this initialization be logged again.
		__IsInitializationErrorLogged = false;
		return super.Initialize();
	}

	@Override
	protected void OnGpioNotInitialized()
	{
		if (!__IsInitializationErrorLogged)
		{
			AtolaLogger.WriteCritical("Unable to do GPIO command. GPIO is not initialized");
			// Initialize clears the flag, and the flag is set afterwards, so repeated failures
			// stay silent and cause no further retries until Initialize is called again.
			Initialize();
			__IsInitializationErrorLogged = true;
		}
	}

	@Override
	protected void BeforeUsbBulkWrite(byte command, byte[] allBytes)
	{
		if (command != GPIOCommand.DISPAY)
			return;

		// When under 100 ms have passed, the code sleeps a full 100 ms rather than only the
		// remainder; for example, after 30 ms it still waits 100 ms.
		long msFromLastDiaplayCommand = ExtensionsKt.ElapsedMS(__DisplayCommandTimer);
		// keep at least 100 ms between display commands
		if (msFromLastDiaplayCommand < 100)
			Helper.ThreadSleep(100);
	}

	@Override
	protected void AfterUsbBulkWrite(byte[] bytes)
	{
		if (GPIOMediator.IsPowerCommand(bytes))
		{
			// byte 7 holds the power value, byte 6 the channel index
			boolean isOn = bytes[7] == 1;
			int channelIndex = bytes[6];

			if (__EventHandler != null)
			{
				boolean cachedPowerState = __ChannelToPowerState.get(channelIndex);
				if (isOn != cachedPowerState)
					__EventHandler.OnPowerChange(channelIndex, isOn);
			}

			// The cache is updated even without a handler, so that notifications compare against
			// the last command sent.
			__ChannelToPowerState.put(channelIndex, isOn);
		}
	}

	@Override
	protected boolean CanInitialize()
	{
		return ShellHelper
			.RunShellCommandFull("lsusb | grep a71a:f320")
			.Output()
			.split("\n").length >= 1;
	}

	@Override
	protected void AfterUsbBulkRead(byte[] reply, byte commandType)
	{
		if (commandType == GPIOCommand.UNIT_STATE)
			__IsWriteProtectionEnabled = (reply[6] & 0x01) == 1;
		if (commandType == GPIOCommand.DISPAY)
		{
			// The stopwatch is restarted after the display reply is read, so the next display
			// command's gap is measured from this point.
			__DisplayCommandTimer.reset();
			__DisplayCommandTimer.start();
		}
	}

	public boolean IsWriteProtectionEnabled()
	{
		return __IsWriteProtectionEnabled;
	}

	private Stopwatch __DisplayCommandTimer = Stopwatch.createStarted();

	private final ConcurrentMap<Integer, Boolean> __ChannelToPowerState;

	private boolean __IsInitializationErrorLogged;

	public static final int MAIN_GPIO_CHIP_ID = 0;
}
