/*
 * Serializes partition entries of 128 bytes each into device sectors, filling each sector with
 * entries in list order until it is full or the list runs out.
 */
package fileSystems.exFat.formatting.gpt

import FileSystems.ExFat.Format.GPTPartitionEntry
import java.nio.ByteBuffer

class GPTPartitionEntryList(
    private val __Entries: List<GPTPartitionEntry>
) : GPTStructure() {
    companion object {
        private const val MAX_ENTRY_COUNT = 128
    }

    val EntryCount = MAX_ENTRY_COUNT
    val SizeOfOneEntry = 128

    override fun GetProcessedSectors(deviceSectorSize: Int): Sequence<ByteBuffer> = sequence {
        // 128 entries of 128 bytes over 512-byte sectors gives 32 sectors. Entries beyond what
        // those sectors hold are not written.
        val sectorCount = SizeOfOneEntry * EntryCount / deviceSectorSize
        var entryIndex = 0
        for(i in 0 until sectorCount){
            val buffer = AllocateBuffer(deviceSectorSize) {
                while (entryIndex < __Entries.size && it.hasRemaining()) {
                    val entry = __Entries[entryIndex]
                    entry.PutInBuffer(it)
                    entryIndex++
                }
            }
            yield(buffer)
        }
    }
}
