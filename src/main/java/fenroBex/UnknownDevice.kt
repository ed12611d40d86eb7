/*
 * Reports a fixed unknown-device identity with zero sectors of 512 bytes, so its capacity is zero.
 */
package fenroBex

import ralmeLor.common.IDevice
import ralmeLor.common.NameId

class UnknownDevice : IDevice {
    override val nameId: NameId.DeviceId = ralmeLor.common.NameId.UNKNOWN_DEVICE_NAME_ID
    override val name = "Unknown Device"
    override val location = "UNK 1"
    override val sectorCount: Long = 0
    override val sectorSize: Long = 512
}
