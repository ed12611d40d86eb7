/*
 * Stands for one SAS host adapter, found by its Linux SCSI host number. FindSourceDisk drives the
 * first channel through wait, identify and disk creation, and returns the disk only when one was
 * detected.
 */
package DalmeTix.Sas;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.ExtensionControllerBase;

public class SasController extends ExtensionControllerBase {

    /**
     * The Linux SCSI host number, used by the channel and the disks to build sysfs paths.
     */
    private final int __SystemId;
    private String __Name;

    public SasController(int systemId) {
        super("SAS Controller", "SAS Controller");

        __SystemId = systemId;
    }

    public final int SystemId() {
        return __SystemId;
    }

    public SasChannel Channel(int index) {
        return (SasChannel) Channels().get(index);
    }

    public String Name() {
        return __Name;
    }

    public void SetName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("identifier");
        }

        __Name = name;
    }

    public void ReloadDriver() {        
    }

    @Override
    public ATADisk FindSourceDisk() {
        SasChannel channel = Channel(0);
        // The wait fills in the disk letters that IdentifyDevice needs.
        channel.WaitRDY(ATADeviceLocation.dlMaster, 10000);
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        // The disk is set as master even when detection failed, but only a detected disk is
        // returned.
        channel.SetMasterDevice(channel.CreateDisk(status));

        return status.Status() == ATAIdentifyStatus.idsDiskDetected ? channel.Disk() : null;
    }

    @Override
    public int GpioIndexByChannel(ATAChannel channel)
    {
        // Each channel maps to the GPIO line with the same index.
        return channel.Index();
    }
}
