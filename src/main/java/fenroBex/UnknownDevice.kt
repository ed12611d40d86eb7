package fenroBex

import ralmeLor.common.IDevice
import ralmeLor.common.NameId

class UnknownDevice : IDevice {
    override val NameId: NameId.DeviceId = ralmeLor.common.NameId.UNKNOWN_DEVICE_NAME_ID
    override val Name = "Unknown Device"
    override val Location = "UNK 1"
    override val SectorCount: Long = 0
    override val SectorSize: Long = 512
}
