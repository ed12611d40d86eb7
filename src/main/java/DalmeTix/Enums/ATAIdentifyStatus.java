package DalmeTix.Enums;

/**
 * Outcome of an identify on a channel: a disk answered, nothing answered, the device timed out,
 * the user aborted, or a packet (ATAPI/optical) device answered.
 */
public enum ATAIdentifyStatus
{
    idsDiskDetected,
    idsNotDetected,
    idsTimeout,
    idsAborted,
    idsCDROMDetected;
}
