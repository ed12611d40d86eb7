package DalmeTix.Enums;

/**
 * How a compare job checks the device: against another device, against the LBA-number pattern
 * written by the fill job, or against the byte pattern it is given.
 */
public enum CompareMethod
{
    Device,
    LBANumber,
    Pattern;
}
