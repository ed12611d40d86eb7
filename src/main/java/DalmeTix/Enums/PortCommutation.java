package DalmeTix.Enums;

/**
 * Kind of port a channel is wired to.
 */
public enum PortCommutation
{
    IDE,
    SATA,
    USB,
    PCI,
    SAS,
    Thunderbolt,
    iSCSI;
}
