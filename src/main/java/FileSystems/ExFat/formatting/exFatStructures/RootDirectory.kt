/*
 * Lays root directory entries back to back into exactly __SectorsPerCluster sectors, one cluster;
 * entryIndex spans sectors, so writing resumes where the previous sector stopped.
 */
package fileSystems.exFat.formatting.exFatStructures

import java.nio.ByteBuffer

/**
 * The size passed up is the entry count times 32 bytes: three entries give 96.
 */
class RootDirectory(internal val __Entries: List<IRootDirectoryEntry>, private val __SectorsPerCluster: Int) : ExFatClusteredStructure(__Entries.size * IRootDirectoryEntry.ENTRY_SIZE.toLong()) {
    override fun GetProcessedSectors(deviceSectorSize: Int): Sequence<ByteBuffer> {
        return sequence {
            var entryIndex = 0
            repeat(__SectorsPerCluster) {
                val buffer = AllocateBuffer(deviceSectorSize) { buffer ->
                    while (entryIndex < __Entries.size && buffer.hasRemaining()) {
                        __Entries[entryIndex++].PutInBuffer(buffer)
                    }
                }
                yield(buffer)
            }
        }
    }
}
