/*
 * Keeps one data portion of an EWF segment open for writing, with the last chunk held in memory
 * until it fills. Each new chunk's start offset is added to the table, right after the bytes the
 * sectors section has already written. Flush first writes out the cached last chunk, then the
 * sectors section, the table and the second table in that order. Each section begins at the
 * previous one's next offset, so this order must hold. Flush returns a plain EWFDataPortion over
 * the same sections. Repair rebuilds the chunk list and the cached tail from a saved state.
 */
package imageFiles.ewf.data.portion

import common.CheckMsb
import common.ClearMsb

import imageFiles.ewf.EWFParameters
import imageFiles.ewf.EWFSave
import imageFiles.ewf.data.EWFFileIo
import imageFiles.ewf.data.chunk.EWFChunk
import imageFiles.ewf.data.chunk.EWFChunkNotFlushed
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.sections.EWFSectorsSection
import imageFiles.ewf.sections.EWFTableSection

import java.nio.ByteBuffer

internal class EWFDataPortionNotFlushed(table:EWFTableSection,
                                        table2:EWFTableSection,
                                        sectors: EWFSectorsSection,
                                        io: EWFFileIo,
                                        parameters: EWFParameters,
                                        startOffset:Long,
                                        portionMediaSize: Long): EWFDataPortion(table, table2, sectors, io, parameters, startOffset, portionMediaSize) {
    /**
     * The one chunk that may still be appended to. GetChunk returns this same instance for the
     * last index, so writes go into the cache and not to a freshly read chunk.
     */
    private var lastChunk: EWFChunkNotFlushed? = null

    init {
        // A partially filled last chunk is kept cached so that it can be appended to
        if (this.portionMediaSize > 0L) {
            val chunk = EWFChunkNotFlushed(this.table.lastChunkIndex, this.table, __Sectors, __Io, __Parameters)
            // Only a chunk shorter than ChunkSize is cached. A full last chunk is left to the base
            // class, and the next write then starts a new chunk.
            if (chunk.mediaLength < __Parameters.ChunkSize) {
                chunk.ReReadCache()
                lastChunk = chunk
            }
        }
    }

    override fun GetRemainingMediaSizeForWrite(mediaOffsetInSegment: Long): Long {
        // Writes may reach the current end but not go past it, so the portion never has a gap.
        if(mediaOffsetInSegment > mediaEndOffset)
            throw EWFIllegalArgumentException("Write to ${mediaOffsetInSegment} would result in a gap")

        val handleEndOfMedia = __Parameters.maxPortionMediaSize
        // The room is measured against the maximum portion size. For example, with a maximum of
        // 100 and an offset of 30 within the portion, 70 remains.
        return handleEndOfMedia - GetMediaOffsetInPortion(mediaOffsetInSegment)
    }

    override fun CreateNewChunk(isCompressed: Boolean): EWFChunk {
        // With no chunks yet, nothing may have been written, so the first chunk begins exactly at
        // mediaDataStartOffset.
        if (table.numberOfChunks == 0 && __Sectors.writtenLength != 0L)
            throw EWFIllegalStateException("Sectors.WrittenLength must be zero if Table sections contains no chunks.")

        table.AppendChunkOffset(__Sectors.mediaDataStartOffset + __Sectors.writtenLength, isCompressed)

        val index = table.lastChunkIndex

        val result = EWFChunkNotFlushed(index, table, __Sectors, __Io, __Parameters)
        lastChunk = result
        return result
    }

    override fun GetChunk(index: Int): EWFChunk {
        if(index == table.lastChunkIndex)
            // Falls through to the base class when no chunk is cached.
            lastChunk?.let { return it }
        return super.GetChunk(index)
    }

    private fun GetLastChunk() = GetChunk(table.lastChunkIndex)

    fun Flush(): EWFDataPortion {
        when(val currentChunk = GetLastChunk()) {
            is EWFChunkNotFlushed ->
                currentChunk.Flush()
            else ->
                Unit  // skip
        }
        return FlushSectorsAndTables()
    }

    private fun FlushSectorsAndTables(): EWFDataPortion {
        __Sectors.WriteSection(__Io)

        // The table begins where the sectors section ends, and table2 begins after the table.
        table.sectionStart = __Sectors.nextOffset
        table.WriteSection(__Io)

        // table2 takes its entries from table, so it must be filled before it is written.
        __Table2.ImportSection(table)
        __Table2.sectionStart = table.nextOffset
        __Table2.WriteSection(__Io)

        // The new object has no cached chunk, so later reads go through the base class.
        return EWFDataPortion(this.table, this.__Table2, this.__Sectors, this.__Io, this.__Parameters, this.MediaStartOffset, this.portionMediaSize)
    }

    fun Repair(save: EWFSave) {
        val complete = (save.portionSize/__Parameters.ChunkSize).toInt()
        // A remainder counts as one more chunk only if no cached tail bytes were saved. For
        // example, with ChunkSize 32768 and portionSize 70000: complete is 2, the remainder is
        // 4464, and with an empty cache realChunksCount is 3.
        val partiallyWritten = if(save.LastChunkCache.size == 0 && save.portionSize % __Parameters.ChunkSize > 0) 1 else 0
        val realChunksCount = complete +  partiallyWritten
        // Each chunk's size is the gap to the next offset, so at most size − 1 chunks can be
        // measured.
        val correctedChunksOffsets = if(save.chunksOffsets.size <= realChunksCount) save.chunksOffsets.size - 1 else realChunksCount
        // Offsets are passed through CheckMsb/ClearMsb before their differences are taken.
        val chunksOffsets = save.chunksOffsets.map{ if(it.CheckMsb()) it.ClearMsb() else it }.toIntArray()
        for(i in 0 until correctedChunksOffsets) {
            val chunkSize = chunksOffsets[i+1] - chunksOffsets[i]
            // A size of exactly ChunkSize + 4 counts as uncompressed. Any other size counts as
            // compressed.
            val compress = chunkSize != __Parameters.ChunkSize + 4
            // The length is recorded without writing any data.
            CreateNewChunk(compress).AdjustWrittenLength(chunkSize.toLong())
        }
        if(save.LastChunkCache.size != 0) {
            val chunk = CreateNewChunk()
            val bb = ByteBuffer.allocate(save.LastChunkCache.size)
            bb.put(save.LastChunkCache)
            bb.rewind()
            // The saved tail is written again into a fresh cached chunk.
            chunk.Write(bb, 0)
        }
        portionMediaSize = (realChunksCount * __Parameters.ChunkSize + save.LastChunkCache.size).toLong()
    }

    fun GetLastChunkCache(): ByteArray {
        // Returns an empty array when no chunk is cached.
        val cache = lastChunk?.GetChunkCache()
        return cache ?: ByteArray(0)
    }
}
