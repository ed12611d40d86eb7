/*
 * Builds the one partition record of a protective MBR, which starts at LBA 1, and writes its
 * fields in declaration order at the buffer's current position.
 */
package fileSystems.exFat.formatting.gpt

import common.extensions.putUByte
import common.extensions.putUInt
import java.nio.ByteBuffer
import kotlin.math.min

class ProtectiveMBRPartitionRecord private constructor(
    val BootIndicator : UByte,
    val StartingChs : CHS,
    val OsType : UByte,
    val EndingChc : CHS,
    val StartingLba : UInt,
    val SizeInLba : UInt) {
    companion object {
        private const val NOT_BOOTABLE_BOOT_INDICATOR : UByte = 0x00u
        private const val STARTING_LBA : UInt = 0x00000001u
        const val PARTITION_RECORD_SIZE = 16

        /**
         * Values above UInt.MAX_VALUE are clamped, so 5_000_000_000 becomes 4_294_967_295, and
         * smaller values pass through unchanged.
         */
        private fun Long.OrMaxUInt(): UInt = min(this, UInt.MAX_VALUE.toLong()).toUInt()

        // Protective partition starting at LBA 1; its size is clamped to the UInt maximum.
        fun Create(deviceEndLba : Long) = ProtectiveMBRPartitionRecord(
            NOT_BOOTABLE_BOOT_INDICATOR,
            CHS.Starting,
            0xEEu, //OS type of EFI
            CHS.Overflowed,
            STARTING_LBA,
            deviceEndLba.OrMaxUInt())
    }

    /**
     * The write order here fixes the byte layout, and ProtectiveMBR then skips the three empty
     * records by PARTITION_RECORD_SIZE each.
     */
    fun PutInBuffer(buffer: ByteBuffer) {
        buffer.putUByte(BootIndicator)
        StartingChs.PutInBuffer(buffer)
        buffer.putUByte(OsType)
        EndingChc.PutInBuffer(buffer)
        buffer.putUInt(StartingLba)
        buffer.putUInt(SizeInLba)
    }
}
