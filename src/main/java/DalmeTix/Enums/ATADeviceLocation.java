package DalmeTix.Enums;

/**
 * Position of a device on an ATA channel. The ordinal is the DEV bit (bit 4) of the device
 * register, so dlMaster must stay first.
 */
public enum ATADeviceLocation
{
    dlMaster,
    dlSlave;
}
