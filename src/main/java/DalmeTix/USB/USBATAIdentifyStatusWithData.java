package DalmeTix.USB;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * Identify outcome of a USB device that answered ATA identify through its bridge: the identify
 * data, the bridge type that worked and whether the device is to be handled as a flash drive
 * (removable, or a bridge without 16-byte SAT).
 */
public class USBATAIdentifyStatusWithData extends ATAIdentifyStatusWithData
{
    private final boolean __CreateUSBFlashDrive;
    private final BridgeType __BridgeType;

    public USBATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] identifyData, boolean createUSBFlashDrive, BridgeType bridgeType)
    {
        super(status, identifyData);
        __CreateUSBFlashDrive = createUSBFlashDrive;
        __BridgeType = bridgeType;
    }

    public boolean CreateUSBFlashDrive()
    {
        return __CreateUSBFlashDrive;
    }

    public BridgeType BridgeType()
    {
        return __BridgeType;
    }
}
