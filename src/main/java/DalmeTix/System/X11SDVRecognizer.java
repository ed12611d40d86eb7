/*
 * Builds the drive controllers for one fixed board layout and maps USB channels to Linux sysfs
 * directories and sd block-device letters. CreateControllers finds two SATA controllers by phrase
 * in a PCI device listing, gives each three channels and joins them in a proxy, then adds USB, IDE
 * bridge, extension and iSCSI controllers. The static USB helpers share state through the channel:
 * SelectUsbDevice stores the bus and port on it, and the path helpers read them back to walk
 * /sys/bus/usb/devices. GetUsbDeviceId and ScsiUSBDevicePath do not select a device themselves, so
 * a prior SelectUsbDevice call must already have set bus, port and LUN.
 */
package DalmeTix.System;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.ProxySataController;
import DalmeTix.AHCI.SourceSataController;
import DalmeTix.AHCI.TargetSataController;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.Sas.SasChannel;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBController;

import Common.AtolaLogger;
import Common.Helper;

import iscsi.IScsiController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class X11SDVRecognizer extends BaseRecognizer {

	/**
	 * Formatted with bus and port, so bus 2 and port 8 give /sys/bus/usb/devices/2-8; the ":1.0"
	 * variant names that device's interface directory, 2-8:1.0.
	 */
	private static final String USB_DEVICE_PATH = "/sys/bus/usb/devices/%d-%d";
	private static final String USB_DEVICE_ID_PATH = "/sys/bus/usb/devices/%d-%d:1.0";


	/**
	 * Absolute, so the absolute paths of its listed entries can be prefix-matched against paths
	 * built from the two formats above.
	 */
	private static final String ALL_USB_DEVICES_PATH = "/sys/bus/usb/devices/";

	public X11SDVRecognizer()
	{
		extensionRecogniser = new ExtensionRecognizer();
	}
	
	/**
	 * The caller passes text that starts at the controller's entry, so stopping at the first empty
	 * line keeps the search inside that one device's block. For "\tMemory at 9d000000 (64-bit)
	 * [size=512K]" the token up to the next space is parsed as hex, giving 0x9d000000; -1 means no
	 * 512K memory line was found.
	 */
	private long GetSataControllerMemoryAddress(String deviceInfo)
	{
		String[] lines = deviceInfo.split("\n");
		String memoryLineStart = "\tMemory at ";
		for (String line : lines) {
			if(line.isEmpty())
				break;

			if(line.startsWith(memoryLineStart) && line.contains("[size=512K]")){
				String subLine = line.substring(memoryLineStart.length());
				int nextSpaceIndex = subLine.indexOf(' ');
				String result = subLine.substring(0, nextSpaceIndex);
				long memoryAddress = Long.parseLong(result, 16);
				return memoryAddress;
			}
		}
		return -1;
	}

	@Override
	protected HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation) {
		throw new UnsupportedOperationException("CreateController");
	}
	
	/**
	 * Returns null when the phrase is absent from the listing. The == test compares references; it
	 * matches because CreateControllers passes the same string literal, and equal literals share
	 * one interned object, so "11.5 SATA" yields the source controller and any other phrase the
	 * target.
	 */
	private AHCIController CreateSataController(String deviceInfo, String controllerPhraze)
	{
		AHCIController result = null;
		int phrazeIndex = deviceInfo.indexOf(controllerPhraze);
		if (phrazeIndex >= 0){
			deviceInfo = deviceInfo.substring(phrazeIndex);
			long baseAddress = GetSataControllerMemoryAddress(deviceInfo);
			if(controllerPhraze == "11.5 SATA"){
				result = new SourceSataController(baseAddress);
			}else{
				result = new TargetSataController(baseAddress);
			}
		}
		return result;
	}
	
	/**
	 * The source controller must be found before the target one. A missing controller or any other
	 * exception is only logged, so the returned array holds whatever was added before the failure;
	 * if either SATA controller is missing it is empty, since the proxy is added only after both
	 * exist.
	 */
	@Override
	protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException {
		ArrayList<ATAController> list = new ArrayList<ATAController>();
			
		try {
			
			AHCIController sourceSata = CreateSataController(deviceInfo, "11.5 SATA");
			if(sourceSata == null)
				throw new ATADeviceException("Source SATA controller is not detected");
			
			CreateSourceSataChannels(sourceSata);	
			
			AHCIController targetSata = CreateSataController(deviceInfo, "17.0 SATA");
			if(targetSata == null)
				throw new ATADeviceException("Target SATA controller is not detected");
			
			CreateTargetSataChannels(targetSata);	
			// These casts hold because CreateSataController builds exactly these two subclasses
			// for the two phrases used above.
			ProxySataController proxySata = new ProxySataController((SourceSataController)sourceSata, (TargetSataController)targetSata);
			list.add(proxySata);
			
			// Create USB Controller
			USBController usbController = new USBController();
			CreateUSBChannels(usbController);
			list.add(usbController);			
			
			IDEBridgeController ideController = CreateIDEBridgeController();
			if(ideController != null)
				list.add(ideController);
			
			if (extensionRecogniser != null){
				ATAController[] extensions = extensionRecogniser.FindDrives();
				if (extensions != null){
					list.addAll(Arrays.asList(extensions));
				}
			}
			
			// Create iSCSI controller
			IScsiController iScsiController = new IScsiController();
			list.add(iScsiController);

		} catch (Exception e) {
			AtolaLogger.WriteCritical(e);
		}
		
		ATAController[] result = new ATAController[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Every SATA channel starts with an ATAUnknownDevice object as its master.
	 */
	protected AHCIChannel CreateSataChannel(AHCIController controller, byte gpioIndex, byte realIndex, byte nativeIndex) {
		AHCIChannel channel = new AHCIChannel(controller, gpioIndex, realIndex, nativeIndex);
		ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0);
		channel.SetMasterDevice(master);

		return channel;
	}

	protected void CreateUSBChannels(USBController controller) {
		// Each channel lists two candidate OS port numbers; SelectUsbDevice later probes them in
		// this order on every bus.
		controller.Channels().add(CreateUSBChannel(controller, new byte[] {2,8}, (byte)0));
		controller.Channels().add(CreateUSBChannel(controller, new byte[] {1,7}, (byte)1));

	}

	protected HDDChannel CreateUSBChannel(USBController controller, byte[] osIds, byte channelId) {
		USBChannel channel = new USBChannel(controller, osIds, channelId);

		DalmeTix.ATAUnknownDevice master = new DalmeTix.ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0);
		channel.SetMasterDevice(master);

		return channel;
	}
	
	@Override
	protected Integer[] GetDeviceIdentifiers(String slotName) {
		return null;
	}

	protected void CreateSourceSataChannels(AHCIController controller) {
		// GPIO indices run 0 to 5 across both controllers, while the real index restarts at 0 to 2
		// within each and the native indices are 1 to 3 here and 6 to 8 on the target.
		controller.Channels().add(CreateSataChannel(controller, (byte) 0, (byte) 0, (byte)1));		
		controller.Channels().add(CreateSataChannel(controller, (byte) 1, (byte) 1, (byte)2));	
		controller.Channels().add(CreateSataChannel(controller, (byte) 2, (byte) 2, (byte)3));
	}

	protected void CreateTargetSataChannels(AHCIController controller) {
		controller.Channels().add(CreateSataChannel(controller, (byte) 3, (byte) 0, (byte)6));		
		controller.Channels().add(CreateSataChannel(controller, (byte) 4, (byte) 1, (byte)7));	
		controller.Channels().add(CreateSataChannel(controller, (byte) 5, (byte) 2, (byte)8));
	}

	public static String GetDiskLetters(SCSIChannel channel, boolean doLightCheck) {
		if (channel instanceof USBChannel) {
			return GetUSBDeviceLetters((USBChannel) channel, doLightCheck);
		} else if(channel instanceof SasChannel){
			return SasDeviceRecognizer.GetDiskLetters((SasChannel)channel);
		}else {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * For each bus, the first candidate port whose product file exists is stored on the channel.
	 * The break leaves only the inner loop, so a match on a later bus overwrites an earlier one.
	 * The result is the interface directory path, or empty when the stored bus is below 1 or that
	 * directory is absent.
	 */
	public static String SelectUsbDevice(USBChannel channel){

		if (channel == null)
			throw new IllegalArgumentException("channel");

		ArrayList<Byte> buses = channel.Controller().Buses();
		for (Byte b : buses) {
			byte i = b;
			for(byte osId : channel.AvailableOSChannelIds())
			{
				File productFile = new File(String.format(USB_DEVICE_PATH, i, osId) + "/product");
				if(productFile.exists()){
					channel.SetBus(i);
					channel.SetOSChannelId(osId);
					break;
				}
			}
		}

		if (channel.GetBus() < 1) {
			return "";
		}

		// Check if there is device
		String devicePath = USBDeviceIdPath(channel);
		File file = new File(devicePath);
		if (file == null || !file.exists()) {
			return "";
		}
		return devicePath;
		
	}

	private static String GetUSBDeviceLetters(USBChannel channel, boolean doLightCheck) {
		if (channel == null)
			throw new IllegalArgumentException("channel");

		SelectUsbDevice(channel);
		File file;

		// "/sys/bus/usb/devices/2-8/2-8:1.0/host8/target8:0:0/8:0:0:0/block/sdb/size";
		// Check if there is device
		String curPath = USBHostPath(channel);

		if (curPath == null || curPath.equals("")) {
			return "";
		}

		// get target
		String target = Helper.GetFirstFile(new File(curPath), "target");
		if (target == null)
			return "";
		curPath += "/" + target;

		// get scsi device number
		file = new File(curPath);
		String[] diskDirs = Helper.GetFiles(file, ":");
		if (diskDirs == null)
			return "";
		for (String dir : diskDirs) {
			String blockPath = curPath + "/" + dir + "/block";
			String scsiDevPath = curPath + "/" + dir;
			file = new File(blockPath);
			if (file != null && file.exists()) {
				String sdName = Helper.GetFirstFile(file, "sd");
				if (sdName != null && sdName.startsWith("sd")) {
					
					// get disk size
					File sizeFile = new File(blockPath + "/" + sdName + "/size");
					
					if (sizeFile != null && sizeFile.exists()) {
						String letters = sdName.substring(2);
						if(!doLightCheck) {
							channel.NativeTestUnitReady(letters);
						}
						long size = 0;
						try {
							size = Long.valueOf(Helper.ReadTextFile(sizeFile).trim());
						} catch (Exception ex) {
							AtolaLogger.WriteWarning(ex);
							continue;
						}
						// an empty disk is accepted only when a virtual CD sits beside it
						if (size <= 0) {
							if (size < 0 || !DoesVirtualCdExist(scsiDevPath)) {
								continue;
								
							}
						}
						// The LUN is the last colon-separated field of the SCSI address, so
						// "8:0:0:1" gives 1.
						channel.SetLun(Byte.valueOf(dir.substring(dir.lastIndexOf(":") + 1)));
						// set product and vendor id
						channel.SetIdProduct(Helper.ParseHexLongFromTextFile(String.format(USB_DEVICE_PATH,channel.GetBus(), channel.OSChannelId())+ "/idProduct"));
						channel.SetIdVendor(Helper.ParseHexLongFromTextFile(String.format(USB_DEVICE_PATH,channel.GetBus(), channel.OSChannelId())+ "/idVendor"));
						return letters;
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Checks the other SCSI devices under the same target, excluding this one, for one whose model
	 * text contains "Virtual" and whose block directory has an entry starting with "sr".
	 */
	public static boolean DoesVirtualCdExist(String scsiDevPath){
		// get target
		String targetPath = new File(scsiDevPath).getParent();
		

		// get scsi device number
		File file = new File(targetPath);
		String[] diskDirs = Helper.GetFiles(file, ":");
		if (diskDirs == null)
			return false;
		for (String dir : diskDirs) {
			String curPath = targetPath + "/" + dir;
			if(curPath.equals(scsiDevPath))
				continue;
			String modelPath = curPath+"/model";
			String model = Helper.ReadTextFile(modelPath);
			String blockPath = curPath + "/block";
			file = new File(blockPath);
			if (file != null && file.exists()) {
				String sdName = Helper.GetFirstFile(file, "sr");
				if (model!= null && model.contains("Virtual") && sdName != null) {
					return true;
				}
			}
		}
		return false; 
	}

	public static int GetUsbDeviceId(USBChannel channel) {
		if (channel == null)
			throw new IllegalArgumentException("channel");

		// get max child
		File maxChild = new File(String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId()) + "/maxchild");
		// A device with a positive maxchild value is recorded as a hub; an unparsable value is
		// only logged, and the lookup continues.
		if (!maxChild.exists()) {
			return -1;
		}
		try {
			String num = Helper.ReadTextFile(maxChild).trim();
			boolean isHub = Integer.valueOf(num) > 0;
			channel.SetIsUSBHub(isHub);
		} catch (Exception ex) {
			AtolaLogger.WriteWarning(ex);
		}

		String hostDir = USBHostPath(channel);
		if (hostDir == null || hostDir.equals("")) {
			return -1;
		}
		String target = Helper.GetFirstFile(new File(hostDir), "target");
		if (target == null)
			return -1;
		int index = target.indexOf(':');
		if (index <= 0)
			return -1;
		// The target number sits between the "target" prefix and the first colon, so "target8:0:0"
		// gives 8; a name without a colon after its first character yields -1.
		target = target.substring("target".length(), index);

		return Integer.valueOf(target);
	}

	/**
	 * Selects the device, then parses the number after "host" in the host directory name, so
	 * "host8" gives 8; any exception yields -1.
	 */
	public static int GetUsbDeviceHost(USBChannel channel) {
		if (channel == null)
			throw new IllegalArgumentException("channel");
		try {

			SelectUsbDevice(channel);

			String host = USBHostPath(channel);

			if (host == null || host.equals("")) {
				return -1;
			}
			host = new File(host).getName().substring("host".length());
			return Integer.valueOf(host);
		} catch (Exception e) {
			AtolaLogger.WriteWarning(e);
			return -1;
		}
	}
	
	public static String ScsiUSBDevicePath(USBChannel channel){
		if (channel == null)
			throw new IllegalArgumentException("channel");
		
		String devicePath = USBHostPath(channel);
		if (devicePath != null && !devicePath.equals("")) {
			String target = Helper.GetFirstFile(new File(devicePath), "target");
			if (target == null)
				return "";
			devicePath += "/" + target;

			File targetDir = new File(devicePath);
			
			// The disk directory is the first entry Helper.GetFirstFile matches against ":"
			// followed by the stored LUN, for example ":0" for LUN 0.
			String diskDir = Helper.GetFirstFile(targetDir, ":"+ channel.GetLun());
			if (diskDir == null)
				return "";

			return devicePath + "/" + diskDir;
		}
		return "";
	}
	
	public static String USBDevicePath(USBChannel channel) {
		return String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId());
	}
	
	public static String USBDeviceIdPath(USBChannel channel) {
		return String.format(USB_DEVICE_ID_PATH, channel.GetBus(), channel.OSChannelId());
	}
	
	public static String USBHostPath(USBChannel channel) {
		return USBHostPath(USBDeviceIdPath(channel));
	}
	
	/**
	 * Cutting at the last colon turns /sys/bus/usb/devices/2-8:1.0 into the port prefix
	 * /sys/bus/usb/devices/2-8. When the interface has no host* child, other device entries that
	 * share this prefix, such as devices behind a hub, are searched, and the first one with a
	 * host* child gives the result. If none has one, the interface path itself is returned
	 * unchanged.
	 */
	public static String USBHostPath(String devicePath) {
		String basePortPath = devicePath.substring(0, devicePath.lastIndexOf(":"));

		File file = new File(devicePath);
		if (file == null || !file.exists()) {
			return "";
		}

		String curPath = devicePath;

		// get host
		String hostFile = Helper.GetFirstFile(file, "host");
		if (hostFile == null) {
			File allUsbDevicesPath = new File(ALL_USB_DEVICES_PATH);

			for (File deviceUsHubFile : allUsbDevicesPath.listFiles()) {
				if (deviceUsHubFile.getAbsolutePath().startsWith(basePortPath) && !deviceUsHubFile.getAbsolutePath().equals(devicePath)) {
					hostFile = Helper.GetFirstFile(deviceUsHubFile, "host");
					if (hostFile != null) {
						curPath = deviceUsHubFile.getAbsolutePath() + "/" + hostFile;
						return curPath;
					}
				}
			}
		} else {
			curPath += "/" + hostFile;
		}
		return curPath;
	}

}
