/*
 * Builds the root directory entry that points to the allocation bitmap and writes it into a
 * buffer. Create fixes every field except the data length, which the caller supplies.
 */
package fileSystems.exFat.formatting.exFatStructures

import common.extensions.putUByte
import common.extensions.putUInt
import common.extensions.putULong
import java.nio.ByteBuffer

class AllocationBitmapRootDirectoryEntry private constructor(
    val EntryType: UByte,
    val BitMapFlags: UByte,
    val Reserved: ByteArray,
    val FirstCluster: UInt,
    val DataLength: ULong
) : IRootDirectoryEntry {
    /**
     * The field order sets the entry's byte layout: 1 + 1 + 18 reserved + 4 + 8 bytes, 32 bytes in
     * all.
     */
    override fun PutInBuffer(buffer: ByteBuffer) {
        buffer.putUByte(EntryType)
        buffer.putUByte(BitMapFlags)
        buffer.put(Reserved)
        buffer.putUInt(FirstCluster)
        buffer.putULong(DataLength)
    }

    companion object {
        /**
         * The entry type ORs the value 1 with the valid flag. The first cluster is fixed at 2.
         */
        fun Create(dataLength: Long): AllocationBitmapRootDirectoryEntry {
            return AllocationBitmapRootDirectoryEntry(
                (1.toUByte() or IRootDirectoryEntry.EXFAT_ENTRY_VALID),
                0u,
                ByteArray(18),
                2u,
                dataLength.toULong()
            )
        }
    }
}
