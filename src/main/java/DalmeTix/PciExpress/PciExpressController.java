/*
 * Maps a secondary controller at the given base address through Native during construction. It
 * finds the source disk on its first channel by identifying it and installing the result as that
 * channel's master device.
 */
package DalmeTix.PciExpress;

import DalmeTix.AHCI.Native;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.ExtensionControllerBase;

import Common.AtolaLogger;

/**
 * Контроллер PCI express. 
 */
public class PciExpressController extends ExtensionControllerBase
{
    private final long __BaseAddress;

    public PciExpressController(final long baseAddress)
    {
        super("PCI Express Controller", "PCI Express Controller");
        this.__BaseAddress = baseAddress;
        // A negative map code is logged as critical and aborts construction with
        // IllegalStateException.
        int mapCode = Native.MapSecondaryController(this.__BaseAddress);
        if (mapCode < 0)
        {
            String message = "Secondary AHCIController mapping failed";
            AtolaLogger.WriteCritical(message);
            throw new IllegalStateException(message);
        }
    }
    
    public PciExpressChannel Channel()
    {
        // This assumes channel 0 exists and is a PciExpressChannel; otherwise the get call or the
        // cast throws.
        return (PciExpressChannel)this.Channels().get(0);
    }
    

    @Override
    public PciExpressDisk FindSourceDisk() {
        PciExpressChannel channel = Channel();
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        
        
        
        if (status.Status() == ATAIdentifyStatus.idsDiskDetected) {
            channel.SetMasterDevice(channel.CreateDisk(status.DeviceInfo()));
            return channel.PciDevice();
        }
        // Returns null when no disk is detected.
        return null;        
    }    
}
