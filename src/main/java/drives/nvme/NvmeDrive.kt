/*
 * Derives one namespace's geometry, per-command transfer cap and identity strings from controller
 * and namespace identify data, once at construction. It exposes them read-only to NvmeDisk. The
 * physical sector size is simply the logical size.
 */
package drives.nvme

import java.nio.ByteBuffer

class NvmeDrive(private val ControllerData: IdControllerData, private val NamespaceData: IdNamespaceData, private val NamespaceId: Int) {

    private val SectorCount = NamespaceData.NamespaceSize
    private val SectorSize = NamespaceData.LbaDataSize
    private val PhysicaSectorSize = SectorSize
    /**
     * Example: 131072 bytes over 512-byte sectors gives 256 sectors per command, and a quotient of
     * 0 falls back to 256.
     */
    private val MaxTransferSize = (ControllerData.MaximumDataTransferSizeInBytes / SectorSize).takeIf { it > 0 } ?: 256
    private val Model = ControllerData.Model
    private val Firmware = ControllerData.Firmware
    private val Serial = ControllerData.Serial
    private val VendorId = ControllerData.PciVendorId

    companion object {
        /**
         * Sentinel built from zero-filled 4096-byte identify buffers with namespace id -1.
         */
        val Empty: NvmeDrive = NvmeDrive(IdControllerData(ByteBuffer.allocate(4096)), IdNamespaceData(ByteBuffer.allocate(4096)), -1)
    }

    val sectorCount: Long
        get() = SectorCount

    val sectorSize: Int
        get() = SectorSize

    val physicaSectorSize: Int
        get() = PhysicaSectorSize

    val maxTransferSize: Int
        get() = MaxTransferSize

    val model: String
        get() = Model

    val firmware: String
        get() = Firmware

    val serial: String
        get() = Serial

    val vendorId: Long
        get() = VendorId

    val controllerData: IdControllerData
        get() = ControllerData

    val namespaceData: IdNamespaceData
        get() = NamespaceData

    val namespaceId: Int
        get() = NamespaceId
}
