/*
 * Buffers writes to a chunk that is still being filled. Partial data collect in a pooled buffer
 * whose position stays 0 and whose limit marks how many leading bytes are held. The chunk is
 * written to the file only when that buffer reaches ChunkSize or Flush is called. While a buffer
 * exists, Read serves bytes from it instead of the file; once it is freed, reads fall back to the
 * stored chunk. Write and Flush then update the sectors section's written length and the table's
 * compressed flag from the write result.
 */
package imageFiles.ewf.data.chunk

import Common.Helper

import imageFiles.ewf.EWFParameters
import imageFiles.ewf.data.EWFFileIo
import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.sections.EWFSectorsSection
import imageFiles.ewf.sections.EWFTableSection

import java.nio.ByteBuffer

import kotlin.math.max

/**
 * Object representing chunk in image file into which can be written by parts.
 * Partially written data are cached until the chunk is full or [Flush] is called.
 */
internal @Suppress("UNUSED_PARAMETER") class EWFChunkNotFlushed(index: Int,
                                                                 table: EWFTableSection,
                                                                 sectors: EWFSectorsSection,
                                                                 io: EWFFileIo,
                                                                 parameters: EWFParameters
): EWFChunk(index, table, sectors, io, parameters) {
    private var chunkBuffer: ByteBuffer? = null

    private fun GetCache(): ByteBuffer {
        // A fresh buffer starts with limit 0, meaning no bytes are cached yet.
        return chunkBuffer ?: this.__Parameters.chunkWithChecksumSizedPool.Allocate().also { newBuf ->
            newBuf.limit(0)
            chunkBuffer = newBuf
        }
    }

    /**
     * Reads EWFChunk into [dst] from [offsetInChunk].
     */
    override fun Read(dst: ByteBuffer, offsetInChunk: Int): Int {
        val buffer = chunkBuffer
        return if(buffer == null) {
            super.Read(dst, offsetInChunk)
        } else {
            // With position 0, remaining equals the cached length, so requests past the written
            // data are rejected.
            if (offsetInChunk + dst.remaining() > buffer.remaining())
                throw EWFIllegalArgumentException("request exceeds chunk cache length")

            val lastChunkWrittenDataLim = buffer.limit()
            buffer.position(offsetInChunk).limit(offsetInChunk + dst.remaining())

            val read = dst.remaining()
            val pos = dst.position()
            dst.put(buffer)
            // Restoring the limit and dst's position keeps the cache length intact and leaves the
            // copied bytes readable from dst's original position.
            buffer.clear().limit(lastChunkWrittenDataLim)
            dst.position(pos)

            return read
        }
    }

    /**
     * Reread data of last chunk into cache if after flush was not executed
     */
    fun ReReadCache() {
        val lastChunkReadLength = this.readLength
        if (lastChunkReadLength <= 0)
            throw EWFIllegalStateException("last chunk in last portion is empty.")

        val buffer = GetCache();
        // Clearing gives decompression the buffer's full capacity before the limit is narrowed for
        // uncompressed data.
        buffer.clear()

        if (IsCompressed) {
            __Io.ReadCompressed(buffer, lastChunkReadLength, this.offsetInFile)
        } else {
            buffer.limit(lastChunkReadLength)
            __Io.ReadWithChecksum(buffer, offsetInFile)
        }
        // A complete chunk needs no cache, so the buffer is freed and later reads go to the file.
        if (buffer.remaining() == __Parameters.ChunkSize) {
            ClearLastChunkWrittenData()
        }
    }

    private fun WriteFullChunk(src: ByteBuffer): ITransformingChannel.CompressedWriteResult {
        val writeResult = WriteChunk(src, offsetInFile)
        ClearLastChunkWrittenData()
        return writeResult
    }

    private fun WritePartially(
            dst: ByteBuffer,
            offsetInChunk: Int): ITransformingChannel.CompressedWriteResult {
        val cachedChunk = GetCache()

        // Cached data must stay contiguous from 0; for example, writing at offset 100 with only 80
        // bytes cached would leave a gap.
        if (offsetInChunk > cachedChunk.limit() ) {
            throw EWFIllegalArgumentException("attempting to write into not flushed chunk over gap from last written data")
        }

        val dstPos = dst.position()
        val oldLim = cachedChunk.limit()
        cachedChunk.clear().position(offsetInChunk).limit(offsetInChunk + dst.remaining())
        cachedChunk.put(dst)
        dst.position(dstPos)

        // Keeps the longer length: with 100 bytes cached, writing 20 bytes at offset 50 gives
        // limit max(70, 100) = 100.
        cachedChunk.position(0).limit(max(cachedChunk.limit(), oldLim))

        // dst's position was restored, so remaining still counts the bytes just copied into the
        // cache.
        return if (offsetInChunk + dst.remaining() == __Parameters.ChunkSize) {
            WriteFullChunk(cachedChunk)
        } else {
            ITransformingChannel.CompressedWriteResult(offsetInChunk + dst.remaining(), false)
        }
    }

    /**
     * Writes [dst] data into chunk.
     * A full chunk is written directly, partial data are kept in the cache.
     */
    override fun Write(dst: ByteBuffer, offsetInChunk: Int)  {
        // Only a write starting at offset 0 with at least ChunkSize bytes bypasses the cache.
        val writeResult = if (offsetInChunk <= 0 && dst.remaining() >= __Parameters.ChunkSize)
            WriteFullChunk(dst)
        else
            WritePartially(dst, offsetInChunk)

        AdjustWrittenLength(writeResult.WrittenLength.toLong())
        IsCompressed = writeResult.WasWrittenCompressed
    }

     private fun ClearLastChunkWrittenData() {
        val buffer: ByteBuffer = chunkBuffer ?: return

        // Returning the buffer to the pool and nulling the field makes Read fall back to the
        // stored chunk.
        __Parameters.chunkWithChecksumSizedPool.Free(buffer)
        this.chunkBuffer = null
    }

    /**
     * Function finally writes data from cache into output dst.
     * This function must be called once before instance if killed or
     * data of [EWFTableSection] and [EWFSectorsSection] writes to invalid position to dst
     */
    fun Flush() {
        // No cache means nothing is pending, so Flush does nothing.
        val buffer: ByteBuffer = chunkBuffer ?: return

        val result = WriteChunk(buffer, offsetInFile)
        val written = result.WrittenLength
        val wasCompressed = result.WasWrittenCompressed

        IsCompressed = wasCompressed

        AdjustWrittenLength(written.toLong())

        ClearLastChunkWrittenData()
    }

    fun GetChunkCache(): ByteArray {
        val buf = this.chunkBuffer ?: return ByteArray(0)
        val pos = buf.position()
        buf.position(0)
        // Copies bytes 0 up to the limit, then restores the position so the cache is left
        // unchanged.
        val bytes = Helper.GetBytesFromByteBuffer(buf, buf.limit())
        buf.position(pos)
        return bytes
    }
}
