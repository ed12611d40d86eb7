/*
 * Exposes a Thunderbolt controller whose channels are ThunderboltChannel instances and finds the
 * source disk by identifying the master device on channel 0.
 */
package DalmeTix.Thunderbolt;

import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.ExtensionControllerBase;
import DalmeTix.System.DeviceRecognizer;

public class ThunderboltController extends ExtensionControllerBase {
    
    public ThunderboltController() {
        super("Thunderbolt Controller", DeviceRecognizer.AddUnitTypeToName("Thunderbolt Controller"));
    }

    public ThunderboltChannel Channel(int index) {
        return (ThunderboltChannel) Channels().get(index);
    }

    @Override
    public ATADisk FindSourceDisk() {
        ThunderboltChannel channel = Channel(0);
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        channel.SetMasterDevice(channel.CreateDisk(status));

        return (status.Status() == ATAIdentifyStatus.idsDiskDetected) ? channel.Disk() : null;
    }
}
