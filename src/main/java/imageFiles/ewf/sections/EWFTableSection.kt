/*
 * Models a chunk table section: an offset list stored 76 bytes past the section start, where each
 * 32-bit entry is an offset relative to baseOffset and its most significant bit marks a compressed
 * chunk. The list is not held by the section but fetched on every use from a shared cache keyed by
 * the section. ChunkOffsetListAllocator builds one over the table data offset. Reading takes the
 * entry count and base from the list's metadata and checks the section size. Writing lets the list
 * write itself and then finalizes the descriptor with the returned length.
 */
package imageFiles.ewf.sections

import it.unimi.dsi.fastutil.ints.IntArrayList

import common.LastUsedEntryPrioritizedCache
import common.extensions.CheckMsb
import common.extensions.ClearMsb
import common.extensions.SetMsb

import imageFiles.ewf.data.EWFFileIo
import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException

class EWFTableSection(
    isTable2: Boolean,
    sectionStart: Long,
    nextOffset: Long,
    size: Long,
    private val __EWFTableDataManager: LastUsedEntryPrioritizedCache<EWFTableSection, ChunkOffsetList>
) :
    EWFSection(if (isTable2) SectionType.Table2 else SectionType.Table, sectionStart, nextOffset, size )
{
    companion object
    {
        fun MakeWithoutDimensions(
            ewfTableDataManager: LastUsedEntryPrioritizedCache<EWFTableSection, ChunkOffsetList>,
            isTable2: Boolean = false
        ): EWFTableSection =
            EWFTableSection(isTable2, 0, 0, 0, ewfTableDataManager)

        fun ChunkOffsetListAllocator(io: EWFFileIo): (EWFTableSection) -> ChunkOffsetList =
            { tableSection ->
                ChunkOffsetList(
                    io,
                    tableSection.__TableDataOffset)
            }
        // Biased offsets must fit in 31 bits because the top bit of each stored entry holds the
        // compression flag.
        const val MAX_TABLE_DATA_OFFSET = Int.MAX_VALUE // High bit signifies compressed data..
    }

    /**
     * Each access asks the cache, so numberOfChunks is a separate copy that must be refreshed
     * after the list changes.
     */
    private val _ChunksOffsets: ChunkOffsetList get() = __EWFTableDataManager.Get(this)

    var numberOfChunks: Int = 0
        private set
    var baseOffset: Long = 0

    fun <T> WithChunkOffsets(action: (IntArrayList) -> T) = _ChunksOffsets.WithAll(action)
    val lastChunkIndex get() = numberOfChunks - 1
    /**
     * Null while the section is unplaced (start 0, as from MakeWithoutDimensions); WriteSection
     * asserts it is non-null.
     */
    val __TableDataOffset: Long? get() = if (sectionStart > 0) sectionStart + 76 else null

    private fun UpdateNumberOfChunks()
    {   numberOfChunks = _ChunksOffsets.numberOfChunks   }

    override fun ReadSection(io: ITransformingChannel)
    {
        val (entryCount, basis, tableSize) = _ChunksOffsets.ReadTableMetadata()

        // Header, 4 bytes per entry, the table size from the metadata and 4 more bytes; e.g. 10
        // entries with tableSize 24 give 76 + 40 + 24 + 4 = 144.
        val sectionSize: Long = 76 + entryCount.toLong() * 4 + tableSize + 4

        baseOffset = basis
        numberOfChunks = entryCount

        // The fields are assigned before this check, so they keep the read values even when it
        // throws.
        if (sectionSize != size)
            throw EWFIllegalStateException("table: incorrect section content size")
    }

    override fun WriteSection(io: ITransformingChannel)
    {
        val tableShape =
            _ChunksOffsets.Write(__TableDataOffset!!, baseOffset)
        WriteFinalizeSectionDescriptor(io, tableShape.toLong())
    }


    fun ImportSection(table: EWFTableSection)
    {   baseOffset = table.baseOffset
        val otherChunkOffsets = table._ChunksOffsets
        // Entries are copied inside the source list's Freeze; the count is then refreshed from the
        // copy.
        otherChunkOffsets.Freeze { _ChunksOffsets.LoadFrom(otherChunkOffsets) }
        UpdateNumberOfChunks()
    }

    fun IsLastChunk(chunkIndex: Int): Boolean = chunkIndex == lastChunkIndex


    fun AppendChunkOffset(offset: Long, isCompressed: Boolean)
    {   val biasedOffset = offset - baseOffset
        require(biasedOffset >= 0); require(biasedOffset <= MAX_TABLE_DATA_OFFSET.toLong())
        if (isCompressed)
            _ChunksOffsets.Add(biasedOffset.toInt().SetMsb())
        else
            _ChunksOffsets.Add(biasedOffset.toInt().ClearMsb())
        UpdateNumberOfChunks()
    }

    fun GetDataOffset(chunkIndex: Int): Long =
        baseOffset + _ChunksOffsets[chunkIndex].ClearMsb().toUInt().toLong()


    fun GetIsCompressed(chunkIndex: Int): Boolean = _ChunksOffsets[chunkIndex].CheckMsb()

    /**
     * Rewrites only the flag bit; the offset and numberOfChunks are unchanged.
     */
    fun SetIsCompressed(chunkIndex: Int, isCompressed: Boolean)
    {   if (isCompressed)
            _ChunksOffsets[chunkIndex] = _ChunksOffsets[chunkIndex].SetMsb()
        else
            _ChunksOffsets[chunkIndex] = _ChunksOffsets[chunkIndex].ClearMsb()
    }

}
