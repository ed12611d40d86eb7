/*
 * Describes the root directory entry that points to the up-case table, holding its checksum, first
 * cluster and length. Its fields are serialized in a fixed order into a buffer.
 */
package fileSystems.exFat.formatting.exFatStructures

import common.extensions.putUByte
import common.extensions.putUInt
import common.extensions.putULong

import java.nio.ByteBuffer

public class UpCaseTableRootDirectoryEntry(val EntryType: UByte, val Reserved1: ByteArray, val TableChecksum: UInt, val Reserved2: ByteArray, val FirstCluster: UInt, val DataLength: ULong) : IRootDirectoryEntry {
    /**
     * The write order sets the on-disk layout: type, 3 reserved bytes, checksum, 12 reserved
     * bytes, first cluster, then data length.
     */
    public override fun PutInBuffer(buffer: ByteBuffer) {
        buffer.putUByte(EntryType)
        buffer.put(Reserved1)
        buffer.putUInt(TableChecksum)
        buffer.put(Reserved2)
        buffer.putUInt(FirstCluster)
        buffer.putULong(DataLength)
    }

    companion object {
        public fun Create(tableChecksum: UInt, firstCluster: UInt, dataLength: ULong): UpCaseTableRootDirectoryEntry {
            return UpCaseTableRootDirectoryEntry(
                EntryType = 2.toUByte() or IRootDirectoryEntry.EXFAT_ENTRY_VALID,
                Reserved1 = ByteArray(3),
                TableChecksum = tableChecksum,
                Reserved2 = ByteArray(12),
                FirstCluster = firstCluster,
                DataLength = dataLength
            )
        }
    }
}
