/*
 * Builds the initial FAT: two reserved entries, then back-to-back cluster chains for the
 * allocation bitmap, upcase table and root directory. These are written as 4-byte values across a
 * fixed number of sectors. GetProcessedSectors drains the stateful entry iterators, so the
 * sequence yields real contents only on its first pass.
 */
package fileSystems.exFat.formatting.exFatStructures

import common.extensions.putUInt
import java.nio.ByteBuffer

/**
 * Consists of a reserved entries and entries for occupied clusters for metafiles: allocation bitmap, upcase table and root directory
 */
class FileAllocationTable(allocationBitmapClusterCount: UInt, upcaseTableClusterCount: UInt, rootDirectoryClusterCount: UInt, private val __SectorCount: Int)
    : ExFatStructure() {
    private companion object {
        const val START_OCCUPIED_CLUSTER_NUMBER = 3u

        /**most significant byte always 0xFF*/
        const val RESERVED_ENTRY_0 = 0xFFFFFFF8u

        /**always 0xFFFFFFFF*/
        const val RESERVED_ENTRY_1 = 0xFFFFFFFFu
    }

    /**
     * The chains sit back to back: with a bitmap count of 2, the upcase chain starts at 3 + 2 = 5.
     */
    internal val __Entries = listOf(
        FatEntry.ReservedEntry(RESERVED_ENTRY_0),
        FatEntry.ReservedEntry(RESERVED_ENTRY_1),
        FatEntry.OccupiedEntryRange(START_OCCUPIED_CLUSTER_NUMBER, allocationBitmapClusterCount),
        FatEntry.OccupiedEntryRange(START_OCCUPIED_CLUSTER_NUMBER + allocationBitmapClusterCount, upcaseTableClusterCount),
        FatEntry.OccupiedEntryRange(START_OCCUPIED_CLUSTER_NUMBER + allocationBitmapClusterCount + upcaseTableClusterCount, rootDirectoryClusterCount))

    override fun GetProcessedSectors(deviceSectorSize: Int): Sequence<ByteBuffer> {
        return sequence {
            var entryIndex = 0
            // entryIndex lives outside repeat, so entries continue into the next sector once one
            // sector fills.
            repeat(__SectorCount) {
                val buffer = AllocateBuffer(deviceSectorSize) { buffer ->
                    while (entryIndex < __Entries.size && buffer.hasRemaining()) {
                        val entry = __Entries[entryIndex]
                        if (entry.hasNext()) {
                            buffer.putUInt(entry.next())
                        } else {
                            // Advancing the index only when an entry is exhausted lets one chain
                            // span sector boundaries.
                            ++entryIndex
                        }
                    }
                }
                yield(buffer)
            }
        }
    }
}
