package DalmeTix.Enums;

/**
 * Transfer mode of the read and write commands. The client sends the ordinal as a byte
 * (IOMode.values()[b]), so the order must not change.
 */
public enum IOMode
{
    PIO,
    DMA;
}
