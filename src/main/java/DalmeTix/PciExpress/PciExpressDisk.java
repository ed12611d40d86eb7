package DalmeTix.PciExpress;

import DalmeTix.SCSI.ATAPassThroughDisk;

/**
 * Disk on the PCI Express port: an ATA device behind the secondary AHCI controller, which Linux
 * shows as /dev/sd*, so commands reach it through ATA PASS-THROUGH.
 */
public class PciExpressDisk extends ATAPassThroughDisk
{
    public PciExpressDisk(PciExpressChannel channel, String deviceLetters, int linuxDeviceId)
    {
        super(channel, deviceLetters, linuxDeviceId);
    }

    @Override
    public String GetInformationId()
    {
        return "PCI Express " + __OSDeviceId;
    }
}
