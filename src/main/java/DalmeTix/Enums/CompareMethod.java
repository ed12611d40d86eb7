package DalmeTix.Enums;

/**
 * How a compare job checks the device: against another device, or against the LBA-number pattern
 * written by the fill job.
 */
public enum CompareMethod
{
    Device,
    LBANumber;
}
