package fenroBex

import DalmeTix.ATADisk

import ralmeLor.common.IDevice
import ralmeLor.common.NameId

class Device(port: Port, disk: ATADisk) : IDevice {
    /**
     * Identity fields are read from the disk once, at construction.
     */
    override val NameId: NameId.DeviceId = NameId.DeviceId(disk.Model(), disk.SerialNumber(), disk.FirmwareRevision())
    /**
     * Model and serial joined by one space; the firmware revision is left out.
     */
    override val Name = NameId.Model + " "+ NameId.Serial
    override val Location = port.Id.ToStringUI()
    override val SectorCount: Long = disk.SectorCount()
    override val SectorSize: Long = disk.SectorSize()

}
