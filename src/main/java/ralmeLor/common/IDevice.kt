/*
 * Describes a storage device whose total bytes and last LBA come from sector count and size.
 */
package ralmeLor.common

import ralmeLor.common.NameId.DeviceId

interface IDevice {
    val nameId: DeviceId
    val name: String
    val location: String
    val sectorCount: Long
    val sectorSize: Long
    val sizeInBytes: Long
        get() = sectorCount * sectorSize
    /**
     * LBAs count from zero, so 1000 sectors give 999, and zero sectors give -1.
     */
    val endLba: Long
        get() = sectorCount - 1
    val maxBlockSizePerIo: Long
        get() = 4096
}
