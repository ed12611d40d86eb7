/*
 * Maps reads and writes of media bytes inside one portion, given as segment offsets, onto
 * fixed-size chunks listed in a table section. Read and Write turn the segment offset into a
 * portion offset. They then use CalculateIoRequestLayout to split the caller's buffer into a
 * partial first chunk, a run of whole chunks and a partial last chunk, and move each part through
 * narrowed position and limit windows on that buffer. Single chunks go through EWFChunk, while
 * runs of more than one whole chunk go in batches of ChunksInBatch chunks, with one pooled buffer
 * and one file call per batch. Both methods restore the buffer's position and limit before
 * checking the byte count, and Write grows portionMediaSize when it extends past the end.
 */
package imageFiles.ewf.data.portion

import common.extensions.smartSlice
import common.extensions.toOneOrZero

import imageFiles.ewf.EWFParameters
import imageFiles.ewf.data.EWFFileIo
import imageFiles.ewf.data.chunk.EWFChunk
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.exceptions.internal.EWFInvalidIoException
import imageFiles.ewf.sections.EWFSectorsSection
import imageFiles.ewf.sections.EWFTableSection

import java.nio.ByteBuffer

 open class EWFDataPortion(
    val table: EWFTableSection,
    protected val __Table2: EWFTableSection,
    protected val __Sectors: EWFSectorsSection,
    protected val __Io: EWFFileIo,
    protected val __Parameters: EWFParameters,
    val MediaStartOffset: Long,
    var portionMediaSize: Long,
) {
    /**
     * Chunk count comes live from the table, so it rises as new chunks are created during a write.
     */
    val numberOfChunks: Int
        get() = table.numberOfChunks
    val mediaEndOffset: Long
        get() = MediaStartOffset + portionMediaSize
    /**
     * Same value as mediaEndOffset: the next portion starts right where this one ends.
     */
    val nextPortionMediaStartOffset: Long
        get() = MediaStartOffset + portionMediaSize

    val writtenLenght: Long
        get() = __Sectors.writtenLength

    /**
     * Bytes left between the given segment offset and the current end of this portion.
     */
    fun GetRemainingMediaSizeForRead(mediaOffsetInSegment: Long): Long = portionMediaSize - GetMediaOffsetInPortion(mediaOffsetInSegment)
    /**
     * Open so that a portion which can still grow may report more room for writing than for
     * reading.
     */
    open fun GetRemainingMediaSizeForWrite(mediaOffsetInSegment: Long): Long = GetRemainingMediaSizeForRead(mediaOffsetInSegment)
    protected fun GetMediaOffsetInPortion(mediaOffset: Long): Long = mediaOffset - MediaStartOffset
    /**
     * The base implementation always throws, so appending a chunk at index numberOfChunks works
     * only where this is overridden.
     */
    protected open fun CreateNewChunk(isCompressed: Boolean = __Parameters.IsCompressed): EWFChunk = throw EWFIllegalStateException("Cannot create chunks in flushed portions.")

    open fun GetChunk(index: Int): EWFChunk =
            EWFChunk(index, table, __Sectors, __Io, __Parameters)

    private data class IoRequestLayout(val chunkIndex: Int,
                                       val initialPos: Int,
                                       val initialLim: Int,
                                       val firstChunkOffset: Int,
                                       val firstChunkWriteLength: Int,
                                       val wholeChunks: Int,
                                       val lastChunkProcessLength: Int)

    /**
     * Worked example with ChunkSize 32768, portion offset 40000 and 70000 bytes remaining:
     * chunkIndex 1, firstChunkOffset 7232, first part 25536, then 44464 left gives one whole chunk
     * and a last part of 11696. A chunk-aligned request of 65536 at offset 0 gives a first part of
     * 0 and two whole chunks.
     */
    private fun CalculateIoRequestLayout(buffer: ByteBuffer, mediaPortionOffset: Long): IoRequestLayout {
        val chunkIndex = (mediaPortionOffset / __Parameters.ChunkSize).toInt()
        val initialPos = buffer.position()
        val initialLim = buffer.limit()

        val toProcess = buffer.remaining()
        val firstChunkOffset = (mediaPortionOffset - chunkIndex * __Parameters.ChunkSize).toInt()
        val firstChunkLength = minOf(__Parameters.ChunkSize - firstChunkOffset, toProcess)
        val firstChunkProcessLength = when {
            // A first chunk that is fully covered and aligned is counted as a whole chunk, so it
            // can join the batched path.
            firstChunkOffset == 0 && firstChunkLength == __Parameters.ChunkSize -> 0
            else -> firstChunkLength
        }
        val withoutFirst = (toProcess - firstChunkProcessLength)
        val wholeChunks = when {
            withoutFirst > 0 -> withoutFirst / __Parameters.ChunkSize
            else -> 0
        }
        val lastChunkProcessLength = when {
            withoutFirst > 0 -> withoutFirst % __Parameters.ChunkSize
            else -> 0
        }
        return IoRequestLayout(
            chunkIndex, initialPos, initialLim,
            firstChunkOffset, firstChunkProcessLength,
            wholeChunks, lastChunkProcessLength
        )
    }

    /**
     * Offsets up to portionMediaSize are accepted; the caller's buffer comes back with its
     * original position and limit.
     */
    fun Write(dst: ByteBuffer, mediaOffsetInSegment: Long): Int {
        val mediaOffsetInPortion = GetMediaOffsetInPortion(mediaOffsetInSegment)
        // An offset equal to portionMediaSize is allowed and appends. Anything past it would leave
        // unwritten media between the old end and the new data.
        if (mediaOffsetInPortion > portionMediaSize) throw EWFIllegalArgumentException("request would result in a gap")

        val toWrite = dst.remaining()
        val (
            chunkIndex, initialPos, initialLim,
            firstChunkOffset, firstChunkWriteLength,
            wholeChunks, lastChunkWriteLength
        ) = CalculateIoRequestLayout(dst, mediaOffsetInPortion)

        var written = 0
        // The limit is narrowed to the first part so the chunk sees only its slice of the request.
        if (firstChunkWriteLength > 0) {
            dst.limit(dst.position() + firstChunkWriteLength)
            written += WriteChunk(dst, chunkIndex, firstChunkOffset)
        }

        // firstChunkPresent shifts the later chunk indices past the partial first chunk when one
        // was handled.
        val firstChunkPresent = (firstChunkWriteLength > 0).toOneOrZero()
        if (wholeChunks > 0) {
            // Each later step repositions from initialPos plus bytes already done, so it does not
            // rely on where the chunk calls leave the position.
            dst.position(initialPos + written).limit(dst.position() + wholeChunks * __Parameters.ChunkSize)
            written += when {
                wholeChunks > 1 -> {
                    val startChunkIndex = chunkIndex + firstChunkPresent
                    when {
                        // Compressed chunks already written keep their stored slots, so they are
                        // written one by one.
                        __Parameters.IsCompressed && startChunkIndex < numberOfChunks -> (0 until wholeChunks).sumOf { i ->
                            dst.position(initialPos + written + i * __Parameters.ChunkSize).limit(dst.position() + __Parameters.ChunkSize)
                            WriteChunk(dst, startChunkIndex + i, 0)
                        }
                        // Runs that start at or past the current chunk count are new, so they are
                        // compressed and stored as one batch.
                        __Parameters.IsCompressed -> WriteCompressedChunksBatch(dst, startChunkIndex)
                        else -> WriteUncompressedChunksBatch(dst, startChunkIndex)
                    }
                }
                else -> WriteChunk(dst, chunkIndex + firstChunkPresent, 0)
            }
        }

        if (lastChunkWriteLength > 0) {
            dst.position(initialPos + written).limit(dst.position() + lastChunkWriteLength)
            // The last part goes into the chunk just after the whole ones, starting at its offset
            // 0.
            written += WriteChunk(dst, chunkIndex + wholeChunks + firstChunkPresent, 0)
        }

        dst.position(initialPos).limit(initialLim)
        // The check runs after restoring position and limit, so dst.remaining() is the original
        // request length.
        if (written != dst.remaining()) throw EWFInvalidIoException(mediaOffsetInPortion, dst.remaining(), "request length and bytes write mismatch")
        // portionMediaSize only grows. Overwriting inside the current size leaves it unchanged.
        if (mediaOffsetInPortion + toWrite > portionMediaSize) portionMediaSize = mediaOffsetInPortion + toWrite
        return written
    }

    /**
     * The count returned is dst.remaining() after chunk.Write, and Write adds it to its running
     * total.
     */
    private fun WriteChunk(dst: ByteBuffer, chunkIndex: Int, offsetInChunk: Int): Int {
        if (offsetInChunk + dst.remaining() > __Parameters.ChunkSize) throw EWFIllegalArgumentException("chunkOffset + chunkLength > Io.ChunkSize")
        // Only existing chunks or the one right after the last may be touched; a higher index
        // would skip chunks.
        if (chunkIndex > numberOfChunks) throw EWFIllegalArgumentException("attempting to add chunk over gap from last chunk")

        val chunk = when {
            // Index equal to numberOfChunks means appending, which only makes sense from offset 0
            // of the new chunk.
            chunkIndex == numberOfChunks -> {
                when {
                    offsetInChunk > 0 -> throw EWFIllegalArgumentException("attempting to write to chunk over gap from last written data")
                    else -> CreateNewChunk()
                }
            }
            else -> GetChunk(chunkIndex)
        }
        chunk.Write(dst, offsetInChunk)
        return dst.remaining()
    }

    /**
     * Unlike Write, no range check is made here; chunk lookups past the table are left to GetChunk
     * and EWFChunk.
     */
    fun Read(dst: ByteBuffer, mediaOffsetInSegment: Long): Int {
        val mediaPortionOffset = GetMediaOffsetInPortion(mediaOffsetInSegment)
        val (
            chunkIndex, initialPos, initialLim,
            firstChunkOffset, firstChunkReadLength,
            wholeChunks, lastChunkReadLength
        ) = CalculateIoRequestLayout(dst, mediaPortionOffset)

        var read = 0
        if (firstChunkReadLength > 0) {
            dst.limit(dst.position() + firstChunkReadLength)
            read += ReadChunk(dst, chunkIndex, firstChunkOffset)
        }

        val firstChunkPresent = (firstChunkReadLength > 0).toOneOrZero()
        if (wholeChunks > 0) {
            dst.position(initialPos + read).limit(dst.position() + __Parameters.ChunkSize * wholeChunks)
            read += when {
                wholeChunks > 1 -> ReadChunksInBatch(dst, chunkIndex + firstChunkPresent)
                else -> {
                    val localToRead = dst.remaining()
                    val localRead = ReadChunk(dst, chunkIndex + firstChunkPresent, 0)
                    // A single whole chunk is checked on its own, so a short read is reported with
                    // the offset of this request.
                    if (localRead != localToRead) throw EWFInvalidIoException(mediaPortionOffset, dst.remaining(), "request length and bytes read mismatch")
                    localRead
                }
            }
        }

        if (lastChunkReadLength > 0) {
            dst.position(initialPos + read).limit(dst.position() + lastChunkReadLength)
            read += ReadChunk(dst, chunkIndex + wholeChunks + firstChunkPresent, 0)
        }

        dst.position(initialPos).limit(initialLim)
        if (read != dst.remaining()) throw EWFInvalidIoException(mediaPortionOffset, dst.remaining(), "request length and bytes read mismatch")
        return read
    }

    private fun ReadChunk(dst: ByteBuffer, chunkIndex: Int, offsetInChunk: Int): Int = GetChunk(chunkIndex).Read(dst, offsetInChunk)

    /**
     * This reads the file range from the first chunk's offsetInFile to the end of the last chunk's
     * readLength in one call, which assumes the chunks of a batch sit back to back in the file.
     * Example with ChunksInBatch 4 and 10 chunks from index 3: the batches are 3 to 6, 7 to 10 and
     * 11 to 12.
     */
    private fun ReadChunksInBatch(dst: ByteBuffer, startChunkIndex: Int): Int {
        val chunksCount = dst.remaining() / __Parameters.ChunkSize
        val lastChunkIndex = startChunkIndex + chunksCount - 1
        return (startChunkIndex..lastChunkIndex).step(__Parameters.ChunksInBatch).map { currentStartChunkIndex ->
            val currentEndChunkIndex = minOf(lastChunkIndex, currentStartChunkIndex + __Parameters.ChunksInBatch - 1)
            val batchStartOffset = GetChunk(currentStartChunkIndex).offsetInFile
            val batchEndOffset = with(GetChunk(currentEndChunkIndex)) { offsetInFile + readLength }
            val batchLength = (batchEndOffset - batchStartOffset).toInt()
            __Parameters.BatchSizeBufferPool.AllocateAndFree { buffer ->
                buffer.limit(batchLength)
                if (__Io.Read(buffer, batchStartOffset) != batchLength) throw EWFInvalidIoException(batchStartOffset, batchLength, "request length and bytes read mismatch")
                return@map (currentStartChunkIndex..currentEndChunkIndex).map{GetChunk(it)}.sumBy { chunk ->
                    val chunkOffset = chunk.offsetInFile
                    val chunkLength = chunk.readLength
                    val chunkOffsetInBuffer = (chunkOffset - batchStartOffset).toInt()
                    // Each chunk's stored bytes are cut out of the batch buffer by their offset
                    // relative to batchStartOffset, and ExtractTo turns them into media bytes in
                    // dst.
                    with(buffer.position(chunkOffsetInBuffer).limit(chunkOffsetInBuffer + chunkLength) as ByteBuffer) { chunk.ExtractTo(smartSlice(), dst) }
                }
            }
        }.sum()
    }

    private fun
            /**
             * src must hold a whole number of chunks. Each chunk is stored as its data plus a
             * 4-byte checksum int, and batches are written starting at the first chunk's
             * offsetInFile.
             */
            WriteUncompressedChunksBatch(src: ByteBuffer, startChunkIndex: Int): Int {
        require(src.remaining() % __Parameters.ChunkSize == 0)
        val pos = src.position()
        val lim = src.limit()
        val chunksCount = src.remaining() / __Parameters.ChunkSize
        (numberOfChunks until startChunkIndex + chunksCount).forEach {
            CreateNewChunk().AdjustWrittenLength(__Parameters.ChunkSizeWithChecksum.toLong()) //add empty chunks (if need be)
        }
        var written = 0
        (0 until chunksCount).step(__Parameters.ChunksInBatch).forEach { batchStartChunkIndex ->
            val batchFirstChunk = GetChunk(startChunkIndex + batchStartChunkIndex)
            val startOffset = pos + batchStartChunkIndex * __Parameters.ChunkSize
            // The last batch is cut at lim, so with 3 chunks and ChunksInBatch 2 the second batch
            // holds one chunk.
            val endOffset = minOf(startOffset + __Parameters.ChunkSize * __Parameters.ChunksInBatch, lim)
            val batchLength = endOffset - startOffset
            __Parameters.BatchSizeBufferPool.AllocateAndFree { buffer ->
                buffer.limit(batchLength / __Parameters.ChunkSize * __Parameters.ChunkSizeWithChecksum)
                src.position(startOffset).limit(endOffset)
                CalculateChunksBatchChecksum(src, buffer)
                written += __Io.Write(buffer, batchFirstChunk.offsetInFile)
            }
        }
        // The file write counts the checksum ints too, so 4 bytes per chunk are taken off to
        // report media bytes.
        return written - chunksCount * 4 //reduce count of written bytes by count of checksum 'ints'
    }

    /**
     * dst must be exactly src plus 4 bytes per chunk, laid out as chunk data followed by its
     * checksum for each chunk.
     */
    private fun CalculateChunksBatchChecksum(src: ByteBuffer, dst: ByteBuffer) {
        val prevPos = src.position()
        val prevLim = src.limit()
        val chunksCount = src.remaining() / __Parameters.ChunkSize
        require(dst.remaining() == src.remaining() + chunksCount * 4)
        val srcBuffers = src.position().until(src.limit()).step(__Parameters.ChunkSize).map { chunkStart ->
            src.position(chunkStart).limit(chunkStart + __Parameters.ChunkSize)
            src.smartSlice()
        }
        val dstBuffers = dst.position().until(dst.limit()).step(__Parameters.ChunkSizeWithChecksum).map { chunkStart ->
            dst.position(chunkStart).limit(chunkStart + __Parameters.ChunkSizeWithChecksum)
            dst.smartSlice()
        }
        srcBuffers.zip(dstBuffers).forEach { (src, dst) ->
            dst.put(src)
            // The source slice is rewound so the checksum covers the same bytes that were just
            // copied.
            src.rewind()
            dst.putInt(__Parameters.compression.CalculateChecksum(src))
        }
        src.position(prevPos).limit(prevLim)
        // src gets back its window; dst is rewound to position 0 so the caller can write it out
        // whole.
        dst.rewind()
    }

    /**
     * Called only for chunks at or past the current chunk count, so every chunk here gets a new
     * table entry.
     */
    private fun WriteCompressedChunksBatch(src: ByteBuffer, startChunkIndex: Int): Int {
        require(src.remaining() % __Parameters.ChunkSize == 0)
        val pos = src.position()
        val lim = src.limit()
        val srcChunksBuffers = (0 until src.remaining()/__Parameters.ChunkSize).map {
            src.position(pos + it * __Parameters.ChunkSize)
            src.limit(src.position() + __Parameters.ChunkSize)
            src.smartSlice()
        }
        // All chunks are compressed up front and paired with their raw slices in the same order.
        val compressedChunksBuffers = __Parameters.compression.CompressChunks(srcChunksBuffers)
        val srcToCompressed = srcChunksBuffers zip compressedChunksBuffers
        val batches = srcToCompressed.chunked(__Parameters.ChunksInBatch)
        batches.forEachIndexed { batchIndex, batch ->
            __Parameters.BatchSizeBufferPool.AllocateAndFree { buffer ->
                val batchStartChunkIndex = startChunkIndex + batchIndex * __Parameters.ChunksInBatch
                batch.forEachIndexed { indexInBatch, (src, comp) ->
                    val chunkIndex = batchStartChunkIndex + indexInBatch
                    // A chunk is stored compressed only when that is smaller; otherwise the raw
                    // data plus a checksum int is stored.
                    val isCompressed = src.remaining() > comp.remaining()
                    if (chunkIndex == numberOfChunks) {
                        val writtenLength = when {
                            isCompressed -> comp.remaining()
                            else -> __Parameters.ChunkSizeWithChecksum
                        }
                        // The entry records the stored length, compressed size or
                        // ChunkSizeWithChecksum, so later chunks get the right file offsets.
                        CreateNewChunk(isCompressed = isCompressed).AdjustWrittenLength(writtenLength.toLong()) //add empty chunks (if need be)
                    }
                    val chunkToWrite = when {
                        isCompressed -> comp
                        else -> src
                    }
                    buffer.put(chunkToWrite)
                    chunkToWrite.rewind()
                    if (isCompressed.not()) {
                        buffer.putInt(__Parameters.compression.CalculateChecksum(chunkToWrite))
                    }
                }
                // The buffer is filled by relative puts, so flip makes the stored bytes of this
                // batch ready to write.
                buffer.flip()
                __Io.Write(buffer, GetChunk(batchStartChunkIndex).offsetInFile)
            }
        }
        src.position(pos).limit(lim)
        // The count returned is in media bytes, chunks times ChunkSize, and not in stored bytes.
        return srcChunksBuffers.size * __Parameters.ChunkSize
    }
}
