/*
 * Exposes one segment of an EWF image as a data source, mapping media offsets relative to
 * SegmentMediaDataStartOffset onto data portions kept by an EWFPortionsList built from the
 * segment's sections. Reads and writes both go through WithPortions, which narrows the buffer to
 * the part that fits the current portion, hands it to the portion, and recurses once for a
 * remainder in the next portion. Writes grow the list's mediaSize and finalize a not-flushed
 * portion once it reaches maxPortionMediaSize. Finalize closes the segment by updating the data
 * section, finalizing the last portion, chaining the trailing sections after the last one and
 * flushing Io. GetEWFSave and RepairPortion capture and restore the state of the last portion.
 */
package imageFiles.ewf.segment

import common.dataSources.AbstractDataSource

import imageFiles.ewf.EWFParameters
import imageFiles.ewf.EWFSave
import imageFiles.ewf.MaxSegmentSize
import imageFiles.ewf.data.EWFFileIo
import imageFiles.ewf.data.EWFPortionsList
import imageFiles.ewf.data.chunk.EWFChunk
import imageFiles.ewf.data.portion.EWFDataPortion
import imageFiles.ewf.data.portion.EWFDataPortionNotFlushed
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.exceptions.internal.EWFInvalidIoException
import imageFiles.ewf.sections.EWFSection
import imageFiles.ewf.sections.EWFVolumeDataSection.EWFDataSection
import imageFiles.ewf.sections.EWFVolumeDataSection.EWFVolumeSection
import imageFiles.ewf.sections.SectionType

import java.nio.ByteBuffer

import kotlin.math.max
import kotlin.math.min

class EWFSegment(
    sections: List<EWFSection>,
    val Io: EWFFileIo,
    val SegmentMediaDataStartOffset: Long,
    private val parameters: EWFParameters
) : AbstractDataSource() {
    init {
        // An empty list is rejected with IllegalArgumentException, so Sections.last() in
        // IsCorrupted, Finalize and RemoveCoruptionLastSection has a section to return.
        require(sections.isNotEmpty())
    }

    val Sections = sections.toMutableList()

    /**
     * Built from the mutable copy, not from the constructor list.
     */
    private val portionList = EWFPortionsList(Sections, Io, parameters)

    val chunkCount get() = portionList.chunkCount
    val volumeSection get() = portionList.volumeSection
    /**
     * A segment counts as corrupted only when its final section has type CorruptedSectors.
     */
    val IsCorrupted: Boolean get() = Sections.last().type == SectionType.CorruptedSectors

    /**
     * Returns the first section whose runtime type is T, or null; reified so the cast checks the
     * real type.
     */
    inline fun <reified T> GetSectionGeneric(): T? = Sections.firstNotNullOfOrNull { it as? T }

    /**
     * Null when there are no portions; otherwise the chunk at index numberOfChunks - 1 of the last
     * portion.
     */
    fun GetLastChunkInLastPortion(): EWFChunk? = portionList.last?.let { last ->
        last.GetChunk(last.numberOfChunks - 1)
    }

    /**
     * Bytes from mediaOffset to the end of the media written in this segment; negative if the
     * offset lies beyond it.
     */
    fun GetRemainingMediaSizeForRead(mediaOffset: Long) = portionList.mediaSize - GetMediaOffsetInSegment(
        mediaOffset
    )

    /**
     * Bytes that may be written from mediaOffset before the segment's size limit is reached; a
     * segment without a finite limit returns Long.MAX_VALUE.
     */
    fun GetRemainingMediaSizeForWrite(mediaOffset: Long): Long {
        val mediaOffsetInSegment = GetMediaOffsetInSegment(mediaOffset)

        if (mediaOffsetInSegment > portionList.mediaSize) throw EWFIllegalArgumentException("Cannot write over a gap")

        return when (val segmentSize = parameters.maxSegmentSize) {
            is MaxSegmentSize.Finite -> {
                // Bytes already present after the offset, which a write can overwrite without
                // growing the file.
                val bytesToBeOverwritten = portionList.mediaSize - mediaOffsetInSegment
                // File space left after reserving room for the metadata that still has to follow
                // the data.
                val remainingBytes = segmentSize - Io.Size() -
                        MaxAdditionalMetadataSize(parameters.ChunkSize, portionList.chunkCount.toLong())

                // Bytes of a trailing partial chunk that has not been flushed yet.
                val notFlushedChunkBytes = portionList.mediaSize % parameters.ChunkSize

                // With no room left, only the partial chunk may be completed: ChunkSize 32768 and
                // mediaSize 40000 give notFlushedChunkBytes 7232, so 25536 more bytes fill that
                // chunk.
                if (remainingBytes <= 0) {
                    if (notFlushedChunkBytes > 0)
                        parameters.ChunkSize - notFlushedChunkBytes + bytesToBeOverwritten
                    else bytesToBeOverwritten
                } else {
                    // Rounded down to whole chunks: remainingBytes 100000 with ChunkSize 32768
                    // gives 98304, and with 7232 pending bytes 91072 new bytes fit, plus
                    // bytesToBeOverwritten.
                    val chunkAlignedRemainingBytes = remainingBytes - remainingBytes % parameters.ChunkSize

                    max(chunkAlignedRemainingBytes - notFlushedChunkBytes, 0) + bytesToBeOverwritten
                }

            }
            else -> Long.MAX_VALUE
        }
    }

    private fun GetMediaOffsetInSegment(mediaOffset: Long) = mediaOffset - SegmentMediaDataStartOffset

    private fun CheckParams(dst: ByteBuffer, rightBoundOffset: Long) {
        if (dst.remaining() > Int.MAX_VALUE) throw EWFIllegalArgumentException("request length exceeds allowed maximum")
        // The bound is compared with mediaSize, so a bound equal to it passes.
        if (rightBoundOffset > portionList.mediaSize) throw EWFIllegalArgumentException("request offset exceeds media size")
    }

    // A request may span at most two consecutive portions, hence the single level of recursion.
    private fun WithPortions(
        dst: ByteBuffer,
        mediaOffsetInSegment: Long,
        getPortion: (Long) -> EWFDataPortion,
        getRemainingInPortion: EWFDataPortion.(Long) -> Long,
        recursionDepth: Int = 0,
        io: (EWFDataPortion, ByteBuffer, Long) -> Int
    ): Int {
        if (recursionDepth > 1)
            throw EWFIllegalStateException("unknown error: recursionDepth > 1, recursionDepth = $recursionDepth")

        val portion = getPortion(mediaOffsetInSegment)

        // Remaining, position and limit are saved so the buffer is handed back with its original
        // position and limit.
        val toProcess = dst.remaining()
        val pos = dst.position()
        val lim = dst.limit()

        // Clamped to what the portion can take from this offset; the result fits in Int because it
        // never exceeds dst.remaining().
        val currentIterationSize = min(
            dst.remaining().toLong(),
            portion.getRemainingInPortion(mediaOffsetInSegment)
        ).toInt()

        // Narrowing the limit keeps io from touching bytes that belong to the next portion.
        dst.limit(dst.position() + currentIterationSize)

        var processed = io(portion, dst, mediaOffsetInSegment)

        // io must consume exactly the narrowed window; any other count throws
        // EWFInvalidIoException instead of being returned.
        if (processed != currentIterationSize)
            throw EWFInvalidIoException(mediaOffsetInSegment, processed, "request length and bytes processed mismatch")

        // The leftover is exposed by moving position past the processed bytes and restoring the
        // limit, then handled at mediaOffsetInSegment + processed; 10 of 30 bytes done leaves 20
        // starting 10 bytes further on.
        if (processed < toProcess) {
            dst.position(dst.limit())
            dst.limit(lim)
            processed += WithPortions(
                dst,
                mediaOffsetInSegment + processed,
                getPortion,
                getRemainingInPortion,
                recursionDepth + 1,
                io
            )
        }

        // Restored even after recursion, so callers see the buffer's position and limit as they
        // passed them.
        dst.position(pos)
        dst.limit(lim)

        return processed
    }

    protected override fun WriteInternal(srcBuffer: ByteBuffer, offset: Long): Int {
        val initialMediaOffsetInSegment =  GetMediaOffsetInSegment(offset)
        // Only the start offset is checked here, so a write may begin exactly at the end of the
        // written media.
        CheckParams(srcBuffer, initialMediaOffsetInSegment)

        return WithPortions(
            srcBuffer,
            initialMediaOffsetInSegment,
            portionList::FindPortionForWrite,
            EWFDataPortion::GetRemainingMediaSizeForWrite,
            0
        ){
            portion, srcBuffer, mediaOffsetInSegment ->
            val writeSize = srcBuffer.remaining()
            val written = portion.Write(srcBuffer, mediaOffsetInSegment)
            // A not-flushed portion that has reached maxPortionMediaSize is finalized right after
            // the write that filled it.
            if (portion is EWFDataPortionNotFlushed && portion.portionMediaSize >= parameters.maxPortionMediaSize) {
                portionList.FinalizeLastPortion()
            }
            // mediaSize only grows; overwriting earlier bytes leaves it unchanged.
            if (mediaOffsetInSegment + writeSize > portionList.mediaSize)
                portionList.mediaSize = mediaOffsetInSegment + writeSize

            written
        }
    }

    protected override fun ReadInternal(dstBuffer: ByteBuffer, offset: Long): Int {
        val mediaOffsetInSegment =  GetMediaOffsetInSegment(offset)
        // The end of the request is checked, so reading past the written media throws.
        CheckParams(dstBuffer, mediaOffsetInSegment + dstBuffer.remaining())

        return WithPortions(
            dstBuffer,
            mediaOffsetInSegment,
            portionList::FindPortionForRead,
            EWFDataPortion::GetRemainingMediaSizeForRead
        ){
            portion, iterationBuffer, iterantionMediaOffset -> portion.Read(iterationBuffer, iterantionMediaOffset)
        }
    }


    /**
     * Nothing happens when there is no EWFDataSection or Import returns null; otherwise the
     * returned section is written to Io.
     */
    fun UpdateDataSection(volume: EWFVolumeSection) {
        Sections.firstNotNullOfOrNull{ it as? EWFDataSection }?.Import(volume)?.
            WriteSection(Io)
    }

    fun Finalize(volume: EWFVolumeSection, afterDataSections: List<EWFSection>) {
        // The data section is updated and the last portion finalized before any trailing section
        // is placed.
        UpdateDataSection(volume)
        portionList.FinalizeLastPortion()

        val lastDataSection = Sections.last()

        // Each trailing section starts where the previous one ends, beginning after the last
        // existing section, so they are written back to back.
        var prevOffset = lastDataSection.nextOffset
        for (section in afterDataSections) {
            section.sectionStart = prevOffset

            section.WriteSection(Io)

            prevOffset = section.nextOffset
        }

        // Appended after writing, so Sections.last() now returns the last trailing section.
        Sections.addAll(afterDataSections)
        Io.Flush()
    }

    override fun Size() = portionList.mediaSize

    override fun close() {
        super.close()
        // The last portion is finalized after the base class close.
        portionList.FinalizeLastPortion()

    }

    fun GetEWFSave(size: Long): EWFSave? {
        // Compressed images pick the last portion starting below size and measure it up to size;
        // otherwise the last portion and its own media size are used. No portion gives null.
        val last = if (parameters.IsCompressed) portionList.portions.
        lastOrNull{ portionList.GetPortionMediaOffset(it) < size } else portionList.portions.
        lastOrNull()

        last ?: return null
        val lastChunkCache = portionList.GetLastChunkCache()

        return EWFSave(
            chunksOffsets = last.table.WithChunkOffsets { chunkOffsetList ->
                val table2 = if (lastChunkCache.isEmpty())
                    // With no cached last chunk, one extra entry holding the portion's written
                    // length follows the chunk offsets; otherwise the array holds the offsets
                    // only.
                    IntArray(chunkOffsetList.size + 1).also { it[it.lastIndex] = last.writtenLenght.toInt() }
                else IntArray(chunkOffsetList.size)
                // Copies every offset into the start of the array, leaving the extra slot
                // untouched.
                chunkOffsetList.getElements(0, table2, 0, chunkOffsetList.size)
                table2
            },
            segmentNumber = 0,
            portionStart = portionList.GetPortionMediaOffset(last),
            portionSize = if (parameters.IsCompressed) size - portionList.GetPortionMediaOffset(last)
                    else last.portionMediaSize,
            LastChunkCache = lastChunkCache
        )
    }

    fun RemoveCoruptionLastSection() {
        // Removes the final section when it is CorruptedSectors, or when it is Next and the image
        // is compressed, since && binds tighter than ||.
        Sections.takeIf{
            it.last().type == SectionType.CorruptedSectors ||
                    it.last().type == SectionType.Next && parameters.IsCompressed
        }?.removeLast()
    }

    fun RepairPortion(save: EWFSave) { portionList.RepairPortion(save) }

    companion object {
        private const val AFTER_DATA_SECTIONS_LENGTH = 1460

        /**
         * Grows by 8 bytes for each chunk already in the segment, from the 2 * (76 +
         * currentChunkCount * 4) term.
         */
        fun MaxAdditionalMetadataSize(chunkSize: Int, currentChunkCount: Long) =
            1688 + 2097152 / chunkSize * 12 + 2 * (76 + currentChunkCount * 4)
    }
}
