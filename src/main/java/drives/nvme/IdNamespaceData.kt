package drives.nvme

import Common.Helper
import common.slice as sliceInclusive
import java.nio.ByteBuffer

class IdNamespaceData(idNamespaceData: ByteBuffer) {
    val DataByteArray: ByteArray

    // how many lba's
    val NamespaceSize: Long

    // how many lba's can we address
    private val namespaceCapacity: Long

    // how many are actually used
    private val namespaceUtilization: Long

    // calculate the sector size
    val LbaDataSize: Int

    // Format Progress Indicator (FPI)
    // bits 0-6 are the percentage of formatting remaining
    val FormatProgressIndicator: Byte

    init {
        // Resets position and limit so the absolute slices below start at byte 0.
        idNamespaceData.clear()
        NamespaceSize = idNamespaceData.sliceInclusive(0, 7).long
        namespaceCapacity = idNamespaceData.sliceInclusive(8, 15).long
        namespaceUtilization = idNamespaceData.sliceInclusive(16, 23).long
        // bits 0-3 of FLBAS select the LBA format in use
        val lbaFormatNumber = (idNamespaceData.get(26).toInt() and 0xf).toByte()
        // offset to data structure (128) + location * 4 byte lba format size
        val lbaFormatOffset = 128 + lbaFormatNumber * 4
        // get our lba format data
        val lbaFormat = idNamespaceData.sliceInclusive(lbaFormatOffset, lbaFormatOffset + 4).int
        // LBADS is bits 16-23 of the chosen descriptor; format 2, for example, sits at offset 136.
        val lbaDataSizePower = (lbaFormat ushr 16) and 0xff
        // Sector size is a power of two: LBADS 9 gives 512 and 12 gives 4096.
        LbaDataSize = 1 shl lbaDataSizePower
        // Masking off bit 7 keeps the Byte within 0-127.
        FormatProgressIndicator = (idNamespaceData.get(32).toInt() and 0x7f).toByte()
        DataByteArray = Helper.GetBytesFromByteBuffer(idNamespaceData)
    }
}
