package DalmeTix.Enums;

/**
 * Data phase of an ATA command: none, device to host (in) or host to device (out).
 */
public enum DataDirection
{
    ddNone,
    ddIn,
    ddOut;
}
