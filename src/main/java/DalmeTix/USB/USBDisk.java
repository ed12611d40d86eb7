/*
 * Supplies the 16-byte SCSI READ (0x88) and WRITE (0x8A) command blocks that the inherited
 * USBDevice loops send chunk by chunk, and labels the device by its OS device id.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.SCSIDisk;

public class USBDisk extends USBDevice
{

    public USBDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId)
    {
        super(channel, deviceLetters, linuxDeviceId);
    }

    public USBDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId, BridgeType bridgeType)
    {
        super(channel, deviceLetters, linuxDeviceId, bridgeType);
    }

    @Override
    protected byte[] CreateCommandBlockForReading(long LBA, int sectorCount)
    {
        // Called once per chunk, so sectorCount never exceeds __MaxSectorCountPerIO, e.g. 131072 /
        // 512 = 256 sectors.
        return SCSIDisk.CreateScsi16CommandBlock((byte) 0x88, LBA, sectorCount);
    }

    @Override
    protected byte[] CreateCommandBlockForWriting(long LBA, int sectorCount)
    {
        return SCSIDisk.CreateScsi16CommandBlock((byte) 0x8A, LBA, sectorCount);
    }

    @Override
    public String GetInformationId()
    {
        return "USB Device " + __OSDeviceId;
    }

}
