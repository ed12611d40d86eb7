/*
 * Parses a 4096-byte Identify Controller buffer into the vendor ID, serial, model, firmware and
 * Format NVM support when constructed. The buffer is kept, so the maximum transfer size is read
 * again from it on each access. DataByteArray holds a byte copy taken from the buffer.
 */
package drives.nvme

import Common.Helper
import common.CheckBit
import common.DecodeAscii
import common.ReplaceNonPrintableCharacters
import common.getByte
import common.slice as sliceInclusive
import java.nio.ByteBuffer
import kotlin.math.pow

class IdControllerData(private val data : ByteBuffer, private val memoryPageSizeMinimum : Int = 0) {
    val DataByteArray : ByteArray

    val PciVendorId : Long
    private val pciSubsystemVendorId : Short

    val Model : String
    val Serial : String
    val Firmware : String

    // OACS bit 1: Format NVM command supported
    val HasFormatNvm : Boolean

    init {
        // A smaller buffer throws IllegalArgumentException before any field is read.
        require(data.capacity() >= 4096)
        // Resets position and limit to the full capacity before any slicing.
        data.clear()
        // Masked to 16 bits, so a vendor ID of 0x8000 or above stays positive.
        PciVendorId = data.sliceInclusive(0, 1).short.toLong() and 0xFFFFL
        pciSubsystemVendorId = data.sliceInclusive(2, 3).short
        Serial = Parse(4u, 23u)
        Model = Parse(24u, 63u)
        Firmware = Parse(64u, 71u)
        HasFormatNvm = data.sliceInclusive(256, 257).getByte().CheckBit(1)
        DataByteArray = Helper.GetBytesFromByteBuffer(data)
    }

    val MaximumDataTransferSizeInBytes : Int
        get() {
            val maxSize = data.sliceInclusive(77, 77).getByte()
            return if (maxSize == 0.toByte())
                16777216 // MDTS of 0 means no transfer size limit
            else
                2.0.pow(maxSize.toInt()).toInt() * memoryPageSizeMinimum
        }

    /**
     * Trims the padding first, then swaps out the non-printable characters.
     */
    private fun Parse(start : UByte, end : UByte) : String {
        return data.sliceInclusive(start.toInt(), end.toInt()).DecodeAscii().trim().ReplaceNonPrintableCharacters()
    }
}
