package DalmeTix;

import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.SCSIChannel;

/**
 * Represents generic ATA channel for all extensions via SCSI bus
 */
public class ExtensionSCSIChannel extends SCSIChannel {

    /**
     * Initializes instance of extension scsi channel
     * @param controller Owner controller
     * @param portCommutation Port commutation type
     */
    public ExtensionSCSIChannel(
            ExtensionControllerBase controller,
            PortCommutation portCommutation) {
        super(controller, (byte) 0, portCommutation);
    }

    @Override
    public ExtensionControllerBase Controller() {
        // The constructor accepts only an ExtensionControllerBase as controller, which this cast
        // relies on.
        return (ExtensionControllerBase) __Controller;
    }

    @Override
    public int GPIOIndex() {
        // Asks the controller, so an override of GpioIndexByChannel decides this channel's index.
        return Controller().GpioIndexByChannel(this);
    }
}
