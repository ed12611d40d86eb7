/*
 * Builds a device description once from an ATA disk's identify fields and the port it sits on.
 */
package fenroBex

import DalmeTix.ATADisk

import ralmeLor.common.IDevice
import ralmeLor.common.NameId

class Device(port: Port, disk: ATADisk) : IDevice {
    override val nameId: NameId.DeviceId = NameId.DeviceId(disk.Model(), disk.SerialNumber(), disk.FirmwareRevision())
    /**
     * The display name joins model and serial with one space; the firmware revision is kept only
     * inside nameId.
     */
    override val name = nameId.Model + " "+ nameId.Serial
    override val location = port.id.ToStringUI()
    override val sectorCount: Long = disk.SectorCount()
    override val sectorSize: Long = disk.SectorSize().toLong()

}
