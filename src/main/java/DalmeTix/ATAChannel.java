package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.ImageFile.Extent;
import DalmeTix.ImageFile.ExtentList;
import DalmeTix.ImageFile.LastImageFile;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Class encapsulating IDE (ATA) channel functionality
 */
public abstract class ATAChannel
{
	/**
	 * Selection code for master device
	 */
	public final static byte MASTER_SELECTION_CODE = (byte)0xA0;

	/**
	 * Selection code for slave device
	 */
	public final static byte SLAVE_SELECTION_CODE = (byte)0xB0;

	/**
	 * Interval in milliseconds between status register re-reads in status monitor thread
	 */
	public final static int STATUS_MONITOR_REREAD_INTERVAL = 50;

	/**
	 * Interval in milliseconds between wait ready counter increments
	 */
	protected static final int WAIT_READY_COUNTER_INTERVAL = 1;

	/**
	 * Last image file
	 */
	private LastImageFile __LastImageFile;

	/**
	 * Image file extent list
	 */
	private ExtentList __Extents;

	/**
	 * Channel devices array
	 */
	protected ATADevice[] __Devices;

	/**
	 * Parent communication controller
	 */
	protected ATAController __Controller;

	/**
	 * Channel index within communication controller
	 */
	protected byte __Index;

	/**
	 * Thread safe flag indicating whether asynchronous abort for long-term operations should be performed
	 */
	protected volatile boolean __IsAborted;

	/**
	 * Internal common timer for polling related operations
	 */
	protected final Timer __Timer;

	/**
	 * Port commutation
	 */
	protected PortCommutation __Port;

	/**
	 * Channel operation mode
	 */
	protected ChannelMode __ChannelMode;

	/**
	 * Internal counter for polling tasks. Incremented with 1ms resolution in internal timer callback.
	 */
	protected int __Counter;

	/**
	 * Status to be emulated.
	 */
	protected byte __StatusEmulationMask;

	/**
	 * Error to be emulated.
	 */
	protected byte __ErrorEmulationMask;

	/**
	 * Final and created once per channel, so every caller of CommandLock() gets the same monitor
	 * object.
	 */
	private final Object __CommandLock;

	/**
	 * Shared defaults for every channel: a fresh timer, the command lock, no pending abort and
	 * device mode. The public constructor runs this first.
	 */
	private ATAChannel()
	{
		 __Timer = new Timer();
		 __CommandLock = new Object();
		 __IsAborted = false;
		 __ChannelMode = ChannelMode.Device;
	}

	/**
	 * Constructs channel instance
	 * @param controller ATA controller parent
	 * @param channelIndex channel index within communication controller
	 */
	public ATAChannel(ATAController controller, byte channelIndex)
	{
		// Both slots start as unknown devices, so the array always has exactly two entries: index
		// 0 is the master and index 1 is the slave.
		this();
		__Controller = controller;
		__Index = channelIndex;
		__Devices = new ATADevice[]
			{
			 new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0),
			 new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0)
			};
	}

	/**
	 * Each int is narrowed to byte before comparing, so literals above 0x7F such as 0xFE still
	 * match the signed command byte.
	 */
	private boolean IsReadCommand(byte command, int... commandValues)
	{
		for (final int commandValue : commandValues)
		{
			if (command == (byte)commandValue)
				return  true;
		}

		return  false;
	}

	/**
	 * The feature is compared as an int without narrowing, so callers must pass it as an unsigned
	 * value in the range 0..255.
	 */
	private boolean IsReadFeatureCommand(byte command, int commandValue, int feature, int... featureValues)
	{
		for (final int featureValue : featureValues)
		{
			if ((command == (byte)commandValue) && (feature == featureValue))
				return  true;
		}

		return  false;
	}

	protected boolean IsReadSectorsCommand(byte command)
	{
		// Only 0xC8 needs a cast; the other literals already fit in a signed byte.
		return
			command == 0x20 ||
				command == 0x24 ||
				command == (byte)0xC8 ||
				command == 0x25;
	}

	/**
	 * Checks if command is any kind of read command.
	 */
	protected boolean IsAnyReadCommand(byte command, int feature, DataDirection direction, long lba, int sectorCount)
	{
		// A zero command byte counts as a read.
		if (command == 0)
			return  true;

		if (IsReadCommand(command, 0xFE))
			return  true;

		if (
			IsReadCommand(command, 0x20, 0x91) ||
				IsReadFeatureCommand(command, 0x80, feature, 0x44, 0x45) ||
				IsReadFeatureCommand(command, 0x8A, feature, 0x57) ||
				IsReadFeatureCommand(command, 0xB0, feature, 0xD6, 0xD5))
			return  true;

		if (IsReadCommand(command, 0x10, 0x80, 0x9A) || IsReadFeatureCommand(command, 0xC0, feature, 0x22, 1, 2, 3))
			return  true;

		if (IsReadCommand(command, 0x64, 0xFC, 0xC2, 0xC1))
			return  true;

		if (IsReadFeatureCommand(command, 0xF0, feature, 1))
			return  true;

		if(IsReadCommand(command, 0x8E))
			return  true;

		if(IsReadCommand(command, 0xF7, 0x92, 0x1F))
			return  true;

		//Vendor specific read
		if(command == (byte)0xB1 && (feature == 0xC2 || feature == 0xC4))
			return  true;

		if(command == (byte)0xEF)
		{
			if((feature == 0xAA) || (feature == 0x55) || (feature == 0x03) || (feature == 0x07))
				return  true;
		}

		// Only the low byte of the sector count is checked. For example, a count of 256 counts as
		// a read and a count of 1 does not.
		if (command == (byte)0xF9 || command == 0x37)
			return (sectorCount & 0xFF) == 0;

		// Counts as a read only when the low byte of the LBA is 0xBE. For example, 0x12BE matches
		// and 0x12BF does not.
		if (command == 0x3F)
			return (lba & 0xFF) == 0xBE;

		// The table is consulted only after all of the feature- and count-dependent special cases
		// above.
		for (final byte readCommand : ATACommands.READ_COMMANDS)
		{
			if (readCommand == command)
				return  true;
		}

		//Commands with only out data direction are not treated as read commands
		if (direction == DataDirection.ddOut)
			return  false;

		return  false;
	}

	/**
	 * Synchronization root for channel commands
	 * @return Synchronization root object
	 */
	public final Object CommandLock()
	{
		return __CommandLock;
	}

	/**
	 * Gets channel operation mode
	 * @return channel mode
	 */
	public final ChannelMode GetChannelMode()
	{
		return __ChannelMode;
	}

	/**
	 * Sets channel mode. In device mode the master device is unwrapped from complex disks.
	 * @param mode new channel mode
	 */
	public final void SetChannelMode(ChannelMode mode)
	{
		__ChannelMode = mode;

		// Switching to device mode drops the image file and extents and unwraps the master down to
		// its innermost non-complex disk. The slave is left as it is.
		if (mode == ChannelMode.Device)
		{
			__LastImageFile = null;
			__Extents = null;

			ATADevice currDevice = __Devices[0];

			while (currDevice instanceof IComplexDisk)
			{
				currDevice = ((IComplexDisk)currDevice).GetUnderlyingDisk();
			}

			__Devices[0] = currDevice;
		}
	}

	/**
	 * Unlike SetChannelMode(Device), this leaves the master device wrapped.
	 */
	public final void SetDefaultChannelMode()
	{
		__ChannelMode = ChannelMode.Device;
		__LastImageFile = null;
		__Extents = null;
	}

	/**
	 * Synchronously gets channel device status for status monitor.
	 * @param location ATA device location
	 * @return actual status
	 */
	public abstract ATAStatus GetStatusForMonitor(ATADeviceLocation location);

	/**
	 * Synchronously identifies device
	 * @param location ATA device location
	 * @param timeout timeout in milliseconds
	 * @return result of operation
	 */
	public abstract ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout);

	/**
	 * Synchronously processes ATA command
	 * @param args command arguments
	 * @param data data to be transmitted to/from device
	 * @param direction data direction. Can be ddIn or ddOut for PIO mode
	 * @param timeout operation timeout in milliseconds
	 * @param sectorOffset sector offset
	 * @return operation result
	 */
	public abstract ATAResultWithData ProcessATACommand(ATARegisters args, byte[] data, DataDirection direction, int timeout, int sectorOffset);

	public abstract ATAResultWithData ProcessATACommand48(ATARegisters inRegs, ATARegisters outRegs, byte[] data, DataDirection direction, int timeout, int sectorOffset);

	/**
	 * Synchronously reads IDE register byte
	 * @param index 'Fast' register index enumeration value
	 * @return byte value
	 */
	public abstract byte ReadB(IDERegister index);

	/**
	 * Synchronously reads sector data from the data register
	 * @return operation result with data
	 */
	public abstract ATAResultWithData ReadSectorDirect();

	/**
	 * Synchronously gets channel device status.
	 * @param location ATA device location
	 * @return actual status
	 */
	public abstract ATAStatus ReadStatus(ATADeviceLocation location);

	/**
	 * Immediately reads channel device status.
	 * @param location ATA device location.
	 * @return actual status
	 */
	public abstract ATAStatus ReadStatusImmediate(ATADeviceLocation location);

	/**
	 * Synchronously reads word from IDE register
	 * @param register enumeration value of ATA register
	 * @param location ATA device location
	 * @return word data from reg
	 */
	public abstract short ReadW(IDERegister register, ATADeviceLocation location);

	/**
	 * Performs channel reset
	 * @param location ATA device location
	 */
	public abstract void Reset(ATADeviceLocation location);

	/**
	 * Writes byte to 'fast' registers
	 * @param index enumeration value of ATA register
	 * @param value value to be written
	 */
	public abstract void WriteB(IDERegister index, byte value);

	/**
	 * Synchronously writes data to IDE data register
	 * @param data data to write
	 * @return amount of bytes have been actually written
	 */
	public abstract int WriteSectorDirect(byte[] data);

	/**
	 * Writes word to IDE register
	 * @param ir enumeration value of ATA register
	 * @param data word data to write
	 */
	public abstract void WriteW(IDERegister ir, short data);

	/**
	 * Synchronously waits until device is ready for communication
	 * @param location ATA device location
	 * @param timeout timeout in milliseconds
	 * @return operation result
	 */
	public ATAResult WaitRDY(ATADeviceLocation location, int timeout)
	{
		// Callers are serialized on the timer because they all share the single __Counter field.
		synchronized (__Timer)
		{
			// If the device is already ready, the loop is skipped and the result is ataOk at once.
			ATAStatus status = ReadStatusImmediate(location);
			__Counter = 0;

			// The timeout is counted in timer ticks of WAIT_READY_COUNTER_INTERVAL ms each, not
			// measured as wall time.
			final TimerTask internalCounterTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					__Counter += WAIT_READY_COUNTER_INTERVAL;
				}
			};
			__Timer.schedule(internalCounterTimerTask, 0, WAIT_READY_COUNTER_INTERVAL);

			try
			{
				while (status.Busy || !status.Ready || !status.Drsc || !status.IsValid())
				{
					status = ReadStatusImmediate(location);

					// The status is read before this check, so a device that turns ready on the
					// final poll is still reported as ataOk.
					if (__Counter > timeout)
						break;

					Helper.ThreadSleep(10);

					// The abort flag is cleared here, so a request is used up by one wait and does
					// not cancel the next operation.
					if (IsAborted())
					{
						CancelAbortCurrentOperation();
						__Counter = 0;
						return ATAResult.ataUserAborted;
					}
				}

				// A timeout is reported only if the last status read still shows the device as not
				// ready.
				if (__Counter > timeout)
				{
					if (status.Busy || !status.Ready || !status.Drsc || !status.IsValid())
						return ATAResult.ataRDYTimeout;
				}
			}
			finally
			{
				// Cancel and purge so that repeated waits do not leave dead tasks in the timer
				// queue.
				internalCounterTimerTask.cancel();
				__Timer.purge();
			}
		}

		return ATAResult.ataOk;
	}

	/**
	 * Turns on IRQ
	 */
	public void TurnOnIRQ()
	{
		WriteB(IDERegister.irAlt, (byte)0);
	}

	/**
	 * Parent ATA controller
	 */
	public ATAController Controller()
	{
		return __Controller;
	}

	/**
	 * Channel's devices
	 */
	public ATADevice[] Devices()
	{
		return __Devices;
	}

	public ATADevice MasterDevice()
	{ return __Devices[0]; }

	public ATADevice SlaveDevice()
	{ return __Devices[1];}

	public void SetMasterDevice(ATADevice device)
	{
		if (device == null)
			throw new IllegalArgumentException("device");

		__Devices[0] = device;
	}

	public void SetSlaveDevice(ATADevice device)
	{
		if (device == null)
			throw new IllegalArgumentException("device");

		__Devices[1] = device;
	}

	public void AbortCurrentOperation()
	{
		__IsAborted = true;
	}

	public void CancelAbortCurrentOperation()
	{
		__IsAborted = false;
	}

	public static byte GetDeviceSelectionCode(ATADeviceLocation location)
	{
		// Any location other than master, including dlSlave, yields the slave code. A null
		// location throws NullPointerException.
		if (location.equals(ATADeviceLocation.dlMaster))
			return  MASTER_SELECTION_CODE;

		return SLAVE_SELECTION_CODE;
	}

	public ATADeviceLocation GetLocationBySelectionCode(byte regValue6)
	{
		// Masking clears the head bits 0..3 and the LBA bit 6. For example, 0xF5 becomes 0xB0,
		// which is slave, and 0xE0 becomes 0xA0, which is master. Any other result maps to master.
		if ((regValue6 & ~0x4F) == SLAVE_SELECTION_CODE)
			return  ATADeviceLocation.dlSlave;

		return  ATADeviceLocation.dlMaster;
	}

	public void SelectSlave()
	{
		WriteB(IDERegister.ir6, (byte)(SLAVE_SELECTION_CODE & 0xFF));
	}

	public void SelectMaster()
	{
		WriteB(IDERegister.ir6, (byte)(MASTER_SELECTION_CODE & 0xFF));
	}

	public boolean IsAborted()
	{
		return __IsAborted;
	}

	public PortCommutation Port()
	{
		return __Port;
	}

	/**
	 * Gets combined hash codes of the devices on this channel
	 * @return device hash codes separated by space
	 */
	public String getHashCode()
	{
		return (__Devices[0]).getHashCode() + " " + (__Devices[1]).getHashCode();
	}

	public boolean IsTarget()
	{
		// An IDE port is never a target. On other ports every channel except index 0 is one.
		if (__Port == PortCommutation.IDE)
			return  false;

		return (this).__Index > (byte)0;
	}

	public void EmulateError(byte errorMask)
	{
		__ErrorEmulationMask = errorMask;
	}

	public void EmulateStatus(byte statusMask)
	{
		__StatusEmulationMask = statusMask;
	}

	public void EmulateBusy()
	{
		// Sets only bit 7 of the emulated status, the ATA BSY bit.
		__StatusEmulationMask = (byte)0x80;
	}

	public byte Index()
	{
		return __Index;
	}

	public byte GetDeviceIndex(ATADevice device)
	{
		if (device == null)
			throw new IllegalArgumentException("device");

		// Compares by identity and returns -1 if the device is not in either slot.
		for (byte i = 0; i < __Devices.length; i++)
		{
			if (device == __Devices[i])
				return i;
		}

		return -1;
	}

	/**
	 * Position of this channel in the controller's channel list
	 * @return Mapped channel index
	 */
	public byte GetMappedIndex()
	{
		// This is the list position, which can differ from __Index. It is -1 if the controller
		// does not hold this channel.
		final ArrayList<ATAChannel> channels = __Controller.Channels();

		for (byte i = 0; i < channels.size(); i++)
		{
			if (this == channels.get(i))
				return  i;
		}

		return  -1;
	}

	/**
	 * Updates identify data of the device at the given location if model, serial and firmware match
	 * @param location Location of source device whose result is 'identifyDataResult'
	 * @param identifyDataResult New identify operation result
	 */
	public void UpdateDeviceInformation(ATADeviceLocation location, ATAIdentifyStatusWithData identifyDataResult)
	{
		final ATADevice device = location.equals(ATADeviceLocation.dlMaster) ? MasterDevice() : SlaveDevice();

		if (identifyDataResult.ModelSerialFirmwareEquals(device))
			device.UpdateIdentifyData(identifyDataResult.DeviceInfo());
	}

	/**
	 * Checks whether a device is attached to the channel
	 * @return true if device connected
	 */
	public abstract boolean IsDeviceAttached();

	/**
	 * Polls for up to 3 seconds until a device is attached or the operation is aborted
	 * @return true if device attached
	 */
	public boolean WaitDeviceAttached()
	{
		final int TIMEOUT = 3000;
		final Stopwatch sw = Stopwatch.createStarted();

		// Unlike WaitRDY, an abort ends the wait here without clearing the flag.
		while (sw.elapsed(TimeUnit.MILLISECONDS) < TIMEOUT && !__IsAborted)
		{
			ReadStatusImmediate(ATADeviceLocation.dlMaster);

			if (IsDeviceAttached())
				return true;

			Helper.ThreadSleep(10);
		}

		return  false;
	}

	/**
	 * Initializes devices on channel
	 * @param location Location of the considered device
	 */
	public abstract void InitChannel(ATADeviceLocation location);

	/**
	 * Unique channel index across controllers
	 * @return Unique channel number
	 */
	public int UniqueIndex()
	{
		// For example, base 2 and index 3 give 2 * 6 + 3 = 15. This is unique only while __Index
		// is below MAX_CHANNEL_COUNT_PER_CONTROLLER.
		return __Controller.UniqueIndexBase() * ATAController.MAX_CHANNEL_COUNT_PER_CONTROLLER + __Index;
	}

	/**
	 * Checks whether channel is in non-idle state (transferring commands)
	 * @return true if any command has been accepted by IDE and not finished yet
	 */
	public abstract boolean IsCommandRunning();

	/**
	 * Puts drive into standby. Executes Standby Immediate command.
	 * @param location ATA device location
	 * @param timeout timeout in milliseconds
	 * @return result of operation
	 */
	public ATAResult SpinDown(ATADeviceLocation location, int timeout)
	{
		if (location == null)
			throw new IllegalArgumentException("location");

		// Sector count 0, the device select value, then the command, with no data phase.
		final ATARegisters inRegs = new ATARegisters();
		inRegs.Set(IDERegister.ir2, (byte)0);
		inRegs.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(location));
		inRegs.Set(IDERegister.ir7, (byte)0xE0); // STANDBY IMMEDIATE command
		final ATAResultWithData result = ProcessATACommand(inRegs, new byte[0], DataDirection.ddNone, timeout, 0);
		return result.Result();
	}

	/**
	 * GPIO index of the channel
	 * @return GPIO index
	 */
	public int GPIOIndex()
	{ return __Index; }

	/**
	 * Sets last image file
	 * @param fileName New last image file
	 */
	public void SetLastImageFile(LastImageFile fileName)
	{
		__LastImageFile = fileName;
	}

	/**
	 * Gets last image file as saved by SetLastImageFile
	 * @return last image file
	 */
	public LastImageFile GetLastImageFile()
	{
		return __LastImageFile;
	}

	/**
	 * Builds the extent list from the passed array
	 * @param extents array whose elements starting at index 2 are long[] extent triples
	 */
	public void SetExtents(Object[] extents)
	{
		final ArrayList<Extent> extentList = new ArrayList<Extent>();

		// Elements 0 and 1 are skipped. Every later element must be a long[] of at least three
		// values, otherwise the cast or the indexing throws. An array of length 2 or less gives an
		// empty list.
		for (int i = 2; i < extents.length; i++)
		{
			final Object extentData = extents[i];
			final long[] extent = (long[])extentData;
			extentList.add(new Extent(extent[0], extent[1], extent[2]));
		}

		__Extents = new ExtentList(extentList.toArray(new Extent[0]));
	}

	/**
	 * Gets extent list set by SetExtents
	 * @return extent list
	 */
	public ExtentList GetExtents()
	{
		return __Extents;
	}

	public final void ReinitializeDevices()
	{
		// With two slots only the slave is replaced and the master stays. A single slot replaces
		// the master.
		final int devicesLength = __Devices.length;

		if(devicesLength == 1)
		{ __Devices[0] = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0); }

		if(devicesLength == 2)
		{ __Devices[1] = new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0); }

		if(devicesLength > 2 || devicesLength < 1)
		throw new IllegalStateException("__Devices length == " + devicesLength);
	}
}
