package DalmeTix.USB;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Controller of the unit's USB ports. Its channels look for their device on the ports of every
 * USB bus of the system, so the buses are listed anew on each call.
 */
public class USBController extends HDDController
{
    private static final String USB_DEVICES_PATH = "/sys/bus/usb/devices";
    private static final String ROOT_HUB_PREFIX = "usb";

    public USBController()
    {
        super(0, "USB Controller", DeviceRecognizer.AddUnitTypeToName("USB Controller"), true);
    }

    /**
     * Numbers of the USB buses, read from their root hubs in sysfs ("usb1", "usb2"...), in
     * ascending order; empty when sysfs lists none.
     */
    public ArrayList<Byte> Buses()
    {
        ArrayList<Byte> result = new ArrayList<>();
        String[] names = new File(USB_DEVICES_PATH).list();

        if (names == null)
            return result;

        for (String name : names)
        {
            if (!name.startsWith(ROOT_HUB_PREFIX))
                continue;

            try
            {
                result.add(Byte.valueOf(name.substring(ROOT_HUB_PREFIX.length())));
            }
            catch (NumberFormatException ex)
            {
                // not a root hub
            }
        }

        Collections.sort(result);
        return result;
    }

    /**
     * Identifies the device on the first channel and installs the disk built for it. Returns null
     * when nothing was detected.
     */
    @Override
    public USBDevice FindSourceDisk()
    {
        USBChannel channel = (USBChannel) Channels().get(0);
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);

        if (status.Status() != ATAIdentifyStatus.idsDiskDetected)
            return null;

        USBDevice device = channel.CreateDisk(status);
        if (device != null)
            channel.SetMasterDevice(device);

        return device;
    }
}
