/*
 * Builds the controller list for the X11SCL development board from lspci output. CreateControllers
 * finds the SATA controller block and reads its 2K memory window base. It wraps that controller,
 * with six fixed channels, in a ProxySataController, then appends a USB controller with two fixed
 * channels, the IDE bridge, whatever the extension recognizers find, and an iSCSI controller. Any
 * exception along the way is logged as critical, and the controllers gathered up to that point are
 * returned. Static helpers walk sysfs from a USB port down to its SCSI disk to find its sd
 * letters, checking for a virtual CD beside it when the disk reports size zero.
 */
package DalmeTix.System;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.DevboardSataController;
import DalmeTix.AHCI.ProxySataController;
import DalmeTix.AHCI.SourceSataController;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBController;

import Common.AtolaLogger;
import Common.Helper;

import iscsi.IScsiController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class DevboardX11SCLRecognizer extends BaseRecognizer
{ 
    protected static final int USB_PORT_COUNT = 2;
    /**
     * Both formats take a USB bus and a port number; bus 2, port 1 gives /sys/bus/usb/devices/2-1
     * and its interface folder 2-1:1.0.
     */
    private final static String USB_DEVICE_PATH = "/sys/bus/usb/devices/%d-%d";
    private final static String USB_DEVICE_ID_PATH = "/sys/bus/usb/devices/%d-%d:1.0";
    protected static final String SATA_CONTROLLER_PHRAZE = "17.0 SATA";

    public DevboardX11SCLRecognizer()
    {
        // Enables the extension stage in CreateControllers, which queries extensionRecogniser only
        // when it is non-null.
        extensionRecogniser = new ExtensionRecognizer();
    }
    
    private static String USBDeviceIDPath(USBChannel channel)
    {
        return String.format(USB_DEVICE_ID_PATH, channel.GetBus(), channel.OSChannelId());
    }
	
	/**
	 * Expects deviceInfo to start at the SATA device line. It stops at the first blank line, which
	 * ends that device's block in lspci -v output, and parses the first "Memory at" line tagged
	 * [size=2K]. Example: "\tMemory at a1000000 (32-bit, non-prefetchable) [size=2K]" yields
	 * 0xa1000000; with no match the result is -1.
	 */
	private long GetSataControllerMemoryAddress(String deviceInfo)
	{
		String[] lines = deviceInfo.split("\n");
		String memoryLineStart = "\tMemory at ";
		for (String line : lines)
		{
			if (line.isEmpty())
				break;			  
			if (line.startsWith(memoryLineStart) && line.contains("[size=2K]"))
			{
				String subLine = line.substring(memoryLineStart.length());
				// The hex address ends at the first space after the prefix.
				int nextSpaceIndex = subLine.indexOf(' ');
				String result = subLine.substring(0,nextSpaceIndex);
				return Long.parseLong(result, 16);
			}			
		}		
		return -1;
	}
	
    @Override
    protected HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation)
    {
        // The overriding CreateControllers below builds its controllers directly and does not call
        // this hook.
        throw new UnsupportedOperationException("CreateController");
    }
    
    private AHCIController CreateSataController(String deviceInfo)
    {
        AHCIController result = null;
        int phrazeIndex = deviceInfo.indexOf(SATA_CONTROLLER_PHRAZE);
        if (phrazeIndex < 0)
            return result;
        // Cutting the text at the phrase lets the blank-line stop in
        // GetSataControllerMemoryAddress confine the search to this device; a missing memory line
        // still creates the controller, with address -1.
        deviceInfo = deviceInfo.substring(phrazeIndex);   
		long baseAddress = GetSataControllerMemoryAddress(deviceInfo);
		result = new DevboardSataController(baseAddress);
        return result;
    }
    
    @Override
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException
    {
        ArrayList<ATAController> list = new ArrayList<>();
        try
        {
            AHCIController sata = CreateSataController(deviceInfo);
            // Thrown so that the catch below logs it; nothing has been added yet, so the result is
            // then an empty array.
            if (sata == null)
                throw new ATADeviceException("Source SATA controller is not detected");
            CreateSataChannels(sata);
            // The cast requires the created controller to be a SourceSataController, and a
            // ClassCastException would also end in the catch below; only the proxy is listed, not
            // the raw SATA controller.
            ProxySataController proxySata = new ProxySataController((SourceSataController)sata);
            list.add(proxySata);

            USBController usbController = new USBController();
            CreateUSBChannels(usbController);
            list.add(usbController);

            IDEBridgeController ideController = CreateIDEBridgeController();
            if (ideController != null)
                list.add(ideController);		

            if (extensionRecogniser != null)
            {
                // Extension results follow the built-in controllers; a null from the extension
                // stage adds nothing.
                ATAController[] extensions = extensionRecogniser.FindDrives();
                if (extensions != null)
                    list.addAll(Arrays.asList(extensions));
            }

            IScsiController iScsiController = new IScsiController();
            list.add(iScsiController);
        }
        catch (Exception e) 
        {
            // Catching Exception stops probing at the first failure but keeps the controllers
            // already added, in insertion order.
            AtolaLogger.WriteCritical(e);
        }
        ATAController[] result = new ATAController[list.size()];
        list.toArray(result); 
        return result;
    }
    
    protected AHCIChannel CreateSataChannel(AHCIController controller, 
            byte gpioIndex, byte realIndex, byte nativeIndex)
    {        
        AHCIChannel channel = new AHCIChannel(controller, gpioIndex,
                realIndex, nativeIndex);
               
        ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0);
        channel.SetMasterDevice(master);
       
        return channel;
    }

    protected void CreateUSBChannels(USBController controller)
    {
        controller.Channels().add(CreateUSBChannel(controller, new byte[]{1, 8}, (byte) 0));
        controller.Channels().add(CreateUSBChannel(controller, new byte[]{0,  7}, (byte) 1));
    }

    protected HDDChannel CreateUSBChannel(USBController controller, byte[] osIds, byte channelId)
    {
        USBChannel channel = new USBChannel(controller, osIds, channelId);
        ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0);
        channel.SetMasterDevice(master);
        return channel;
    }    
    
    /**
     * Device identifiers are not used for this board.
     *
     * @param slotName Address of the PCI device.
     * @return Always null.
     */
    @Override
    protected Integer[] GetDeviceIdentifiers(String slotName)
    {
        return null;
    }
    
    protected void CreateSataChannels(AHCIController controller)
    {
        // Makes six channels; the GPIO and real indexes both run 0 to 5, while each native index
        // is one higher, 1 to 6.
        controller.Channels().add(CreateSataChannel(controller, (byte)0, (byte)0, (byte)1));
        controller.Channels().add(CreateSataChannel(controller, (byte)1, (byte)1, (byte)2));
        controller.Channels().add(CreateSataChannel(controller, (byte)2, (byte)2, (byte)3));
        controller.Channels().add(CreateSataChannel(controller, (byte)3, (byte)3, (byte)4));
        controller.Channels().add(CreateSataChannel(controller, (byte)4, (byte)4, (byte)5));
        controller.Channels().add(CreateSataChannel(controller, (byte)5, (byte)5, (byte)6));
    }    
    
    /**
     * Finds the device letters of the drive attached to the USB channel.
     *
     * @return Device letters, or an empty string if no drive is found.
     */
    private static String GetUSBDeviceLetters(USBChannel channel, boolean doLightCheck)
    {
        if (channel == null)
            throw new IllegalArgumentException("channel");

        // Every bus whose <bus>-<port>/product file exists is stored, so when several match, the
        // last one in Buses() wins.
        for (byte i : channel.Controller().Buses())
        {
            File productFile = new File(String.format(USB_DEVICE_PATH, i, channel.OSChannelId()) + "/product");
            if (productFile.exists())
            {
                channel.SetBus(i);
            }
        }
        // A stored bus below 1 makes the port count as having no drive.
        if (channel.GetBus() < 1)
            return "";

        // Find host
        String devicePath = USBDeviceIDPath(channel);
        File file = new File(devicePath);
        if (!file.exists())
            return "";

        String curPath = devicePath;
        String host = Helper.GetFirstFile(file, "host");
        if (host == null)
            return "";

        curPath += "/" + host;

        // Find target
        String target = Helper.GetFirstFile(new File(curPath), "target");
        if (target == null)
            return "";

        curPath += "/" + target;

        // Find scsi device
        File targetDir = new File(curPath);
        // Entries containing ':' are SCSI device folders such as 2:0:0:0; each one is checked for
        // a block/sd* node.
        String[] diskDirs = Helper.GetFiles(targetDir, ":");
        if (diskDirs == null)
            return "";


        for (String dir : diskDirs)
        {
            String blockPath = curPath + "/" + dir + "/block";
            File blockDir = new File(blockPath);
            if (!blockDir.exists())
            {
                continue;
            }

            String sdName = Helper.GetFirstFile(blockDir, "sd");
            if ((sdName == null) || (!sdName.startsWith("sd")))
            {
                continue;
            }

            File sizeFile = new File(blockPath + "/" + sdName + "/size");
            if (sizeFile.exists())
            {
                long size;
                String letters = sdName.substring(2);
				// Unless a light check is requested, NativeTestUnitReady is called with the
				// letters before the size is read.
				if (!doLightCheck)
				{
					channel.NativeTestUnitReady(letters);
				}
				
                try
                {
                    // An unreadable or non-numeric size file is logged as a warning, and the next
                    // SCSI device is tried.
                    size = Long.parseLong(Helper.ReadTextFile(sizeFile).trim());
                }
                catch (Exception ex)
                {
                    AtolaLogger.WriteWarning(ex);
                    continue;
                }
                String scsiDevPath = curPath + "/" + dir;
                // A zero size is accepted only when a virtual CD sits beside this device under the
                // same target.
                if (size > 0 || (size == 0 && DoesVirtualCdExist(scsiDevPath)))
                {
                    // The LUN is the text after the last colon of the folder name, so 2:0:0:1
                    // gives 1; idProduct and idVendor are read as hex from the USB device folder,
                    // and the letters after "sd" are returned, so sdc gives "c".
                    channel.SetLun(Byte.parseByte(dir.substring(dir.lastIndexOf(":") + 1)));                                        
                    channel.SetIdProduct(Helper.ParseHexLongFromTextFile(String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId()) + "/idProduct"));
                    channel.SetIdVendor(Helper.ParseHexLongFromTextFile(String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId()) + "/idVendor"));
                    return letters;
                }
            }

        }
        return "";
    }
    
    /**
     * Scans the other SCSI devices under the same target as scsiDevPath and returns true if one
     * has a model containing "Virtual" and a block/sr* node. The device's own folder is skipped by
     * exact string comparison, so scsiDevPath must be built the same way, as targetPath + "/" +
     * dir.
     */
    public static boolean DoesVirtualCdExist(String scsiDevPath)
    {
        String targetPath = new File(scsiDevPath).getParent();

        // Find scsi device
        File targetDir = new File(targetPath);
        String[] diskDirs = Helper.GetFiles(targetDir, ":");
        if (diskDirs == null)
            return false;
        for (String dir : diskDirs)
        {
            String curPath = targetPath + "/" + dir;
            if (curPath.equals(scsiDevPath))
                continue;
            String modelPath = curPath + "/model";
            // The model is read before the block check; a null model simply fails the test below.
            String model = Helper.ReadTextFile(modelPath);
            String blockPath = curPath + "/block";
            File blockDir = new File(blockPath);
            if (!blockDir.exists())
            {
                continue;
            }

            String sdName = Helper.GetFirstFile(blockDir, "sr");
            if ((model != null && model.contains("Virtual")) && sdName != null)
				return true;            
        }
        return false;
    }
}
