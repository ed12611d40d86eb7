package DalmeTix.USB;

/**
 * How a USB-to-ATA bridge passes ATA commands through: the standard SAT pass-through or one of
 * the vendor-specific command blocks. Unknown until an identify succeeds.
 */
public enum BridgeType
{
    Unknown,
    Sat,
    Jmicron,
    Sunplus,
    Cypress,
    IoData;
}
