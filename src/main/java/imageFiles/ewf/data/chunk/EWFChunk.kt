package imageFiles.ewf.data.chunk

import common.extensions.smartSlice

import imageFiles.ewf.EWFParameters
import imageFiles.ewf.data.EWFFileIo
import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.exceptions.internal.EWFChecksumException
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.sections.EWFSectorsSection
import imageFiles.ewf.sections.EWFTableSection

import java.nio.ByteBuffer

/**
 * Object representing one chunk in .[AEwf] file.
 * Each chunk corresponds to one entry in [EWFTableSection];
 * @param Index index in [EWFTableSection]
 * @param __Table connected [EWFTableSection]. Must contain a [Index].th entry.
 * @param __Sectors connected [EWFSectorsSection]. Table and sector must be in one portion
 * @param __Io connected [EWFFileIo] to read chunk's from.
 */
@Suppress("HasPlatformType")
open class EWFChunk(val Index: Int,
                                  private val __Table: EWFTableSection,
                                  private val __Sectors: EWFSectorsSection,
                                  protected val __Io: EWFFileIo,
                                  protected val __Parameters: EWFParameters
) {

    /** is current chunk last in [__Table] */
    private val __IsLast: Boolean
        get() = __Table.IsLastChunk(Index)

    /** returns offset of chunk data in portion */
    val offsetInFile: Long
        get() = if(Index == 0) this.__Sectors.mediaDataStartOffset else this.__Table.GetDataOffset(Index)

    /** returns if chunk is compressed */
    var IsCompressed: Boolean
        get() = __Table.GetIsCompressed(Index)
        set(value) = __Table.SetIsCompressed(Index, value)

    /** returns length of chunk data in portion */
    val readLength: Int get() {
        // The last chunk runs to the end of the sectors section. Any other chunk ends where the
        // next one starts. Example: section start 1000, size 500, offset 1200 gives 300.
        return if(__IsLast) (__Sectors.sectionStart + __Sectors.size - offsetInFile).toInt()
        else (EWFChunk(Index + 1, __Table, __Sectors, __Io, __Parameters).offsetInFile - offsetInFile).toInt()
    }

    /**
     * Returns length of data written into overall ewf file, excluding 4 bytes crc32
     * for uncompressed chunks. If current is last and also compressed, length is counted
     * and returned from compressed data
     */
    val mediaLength: Int get() {
        // A compressed last chunk's readLength may include trailing bytes after the stream, so its
        // real length is found by decompressing it.
        return if (IsCompressed && __IsLast) {
            // Sized to one full chunk, the most decompressed data a chunk can hold.
            val buf = ByteBuffer.allocateDirect(this.__Parameters.ChunkSize)
            __Io.ReadCompressed(buf, readLength, offsetInFile)
        } else {
            // Strips the 4-byte CRC stored after uncompressed data. A readLength of 36 gives 32.
            readLength - 4
        }
    }

    /**
     * Reads data into [dst] buffer of [dst].remaining length from counted
     * offset from start of chunk specified in [offsetInChunk].
     * @param dst destination buffer into which data from chunk will be written
     * @param offsetInChunk offset of data to read from
     * @return returns number of read bytes, can be lesser if dst.remaining > (chunkSize - offsetInChunk)
     */
    open fun Read(dst: ByteBuffer, offsetInChunk: Int): Int {
        // Compressed chunks can't be read from the middle, so the whole chunk is decompressed and
        // offsetInChunk is applied afterwards.
        if (IsCompressed) {
            return ReadCompressedChunk(
                dst,
                readLength,
                this.__Parameters.ChunkSize,
                offsetInChunk,
                offsetInFile)
        } else {
            // Uncompressed data maps directly onto the file, so the offset is simply added.
            val position: Long = offsetInFile + offsetInChunk
            return __Io.Read(dst, position)
        }
    }

    private fun ReadCompressedChunk(dst: ByteBuffer,
                                    compressedLength: Int,
                                    expectedUncompressedLength: Int,
                                    offsetInChunk: Int, position: Long): Int {
        // Decompress straight into dst only when it can hold a full chunk. Otherwise use a
        // temporary buffer.
        val bufferForUncompressedData: ByteBuffer = if (expectedUncompressedLength > dst.remaining()) {
            this.__Parameters.compression.AllocateBuffer(expectedUncompressedLength)
        } else {
            dst
        }

        __Io.ReadCompressed(bufferForUncompressedData, compressedLength, position)

        // Skips the leading offsetInChunk bytes of decompressed data.
        if (offsetInChunk > 0) {
            bufferForUncompressedData.position(bufferForUncompressedData.position() + offsetInChunk)
        }

        if (expectedUncompressedLength > dst.remaining()) {
            val pos = dst.position()
            // Limits the copy to what dst can take, so put cannot overflow it.
            bufferForUncompressedData.limit(bufferForUncompressedData.position() + dst.remaining())

            dst.put(bufferForUncompressedData)
            // Restores dst's position, so the copied bytes stay in its remaining range.
            dst.position(pos)
        }

        return dst.remaining()
    }

    /**
     * Writes data from [dst] into chunk for given [offsetInChunk].
     */
    open fun Write(dst: ByteBuffer, offsetInChunk: Int) {
        // A compressed chunk that is not the last holds a whole chunk of media; its readLength is
        // the compressed size.
        val length = if (IsCompressed && !__IsLast) this.__Parameters.ChunkSize else mediaLength
        // An exact full-chunk write replaces the chunk. Anything else is a read-modify-write of
        // the whole chunk.
        if(offsetInChunk == 0 && dst.remaining() == length) {
            RewriteChunk(dst)
        } else {
            // A write may not extend past the chunk's current media length.
            if(offsetInChunk + dst.remaining() > length) {
                throw EWFIllegalArgumentException("offsetInChunk + dst.remaining() > mediaLength")
            }
            // buffer for reading whole chunk, with crc for later calculated one
            val buffer = this.__Parameters.chunkWithChecksumSizedPool.Allocate()

            try {
                // The pooled buffer also has room for a checksum. Limiting it to length makes Read
                // fill exactly the chunk data.
                buffer.limit(length)
                val read = Read(buffer, 0)
                if(read != length) {
                    throw EWFIllegalStateException("error rereading chunk to modify")
                }
                val initialPos = dst.position()
                // Overlays the new bytes at offsetInChunk on the reread chunk.
                buffer.position(offsetInChunk).limit(offsetInChunk + dst.remaining())
                buffer.put(dst)
                // Re-exposes the full chunk data for rewriting.
                buffer.clear().limit(length)

                // dst is left unconsumed for the caller.
                dst.position(initialPos)
                RewriteChunk(buffer)
            } finally {
                // The pooled buffer is returned even when rereading or writing throws.
                this.__Parameters.chunkWithChecksumSizedPool.Free(buffer)
            }
        }
    }

    /**
     * Rewrites an existing chunk in its stored form and within its stored length, since its table
     * entry (offset and compressed flag) is not written again once the portion is flushed.
     */
    private fun RewriteChunk(src: ByteBuffer) {
        if (!IsCompressed) {
            __Io.WriteWithChecksum(src, offsetInFile)
            return
        }
        val compressed = this.__Parameters.compression.Compress(src, __Parameters.compressionLevel)
        if (compressed.remaining() > readLength) {
            throw EWFIllegalStateException("rewritten chunk does not fit its stored length")
        }
        __Io.Write(compressed, offsetInFile)
    }

    protected fun WriteChunk(src: ByteBuffer, position: Long): ITransformingChannel.CompressedWriteResult {
       // Passing false lets the io store the chunk uncompressed. Without compression the checksum
       // is added by WriteWithChecksum.
       return if(this.__Parameters.IsCompressed) __Io.WriteCompressed(src, __Parameters.compressionLevel, position, false)
        else ITransformingChannel.CompressedWriteResult(__Io.WriteWithChecksum(src, position), false)
    }


    fun AdjustWrittenLength(chunkWrittenLength: Long) {
        this.__Sectors.AdjustWrittenLength(this.offsetInFile, chunkWrittenLength)
    }

    /**
     * Extract data from chunk data into [dst] buffer.
     * @param chunkData data from chunk excluding [EWFTableSection] checksum
     * @param dst destination buffer where data are written from [chunkData]
     */
    fun ExtractTo(chunkData: ByteBuffer, dst: ByteBuffer) : Int {
        if(IsCompressed) {
            return DecompressChunk(chunkData, dst)
        } else {
           return ValidateNotCompressedChunk(chunkData, dst)
        }
    }

    private fun DecompressChunk(chunkData: ByteBuffer, dst: ByteBuffer): Int {
        // The slice keeps dst's position untouched during decompression. dst is then advanced by
        // the uncompressed length.
        val chunkDst = dst.slice()
        this.__Parameters.compression.Decompress(chunkData, chunkDst)
        val uncompressedLength = chunkDst.remaining()
        dst.position(dst.position() + uncompressedLength)
        return uncompressedLength
    }

    private fun ValidateNotCompressedChunk(chunkData: ByteBuffer, dst: ByteBuffer): Int {
        // The last 4 bytes hold the stored checksum. A limit of 36 gives 32 data bytes and the
        // checksum at index 32.
        val chunkDataLength: Int = chunkData.limit() - 4
        val chunkChecksum: Int = chunkData.getInt(chunkDataLength)

        // Lowering chunkData's limit keeps the checksum out of both the calculation and the copy.
        // This changes the caller's buffer limit.
        val chunkDataWithoutChecksum: ByteBuffer = (chunkData.limit(chunkDataLength) as ByteBuffer).smartSlice()

        val checksum: Int = this.__Parameters.compression.CalculateChecksum(chunkDataWithoutChecksum)
        if (checksum != chunkChecksum) {
            throw EWFChecksumException(offsetInFile, dst)
        }
        dst.put(chunkDataWithoutChecksum)
        return chunkDataLength
    }
    init {
        // Index must exist in the table. readLength constructs Index + 1 only for non-last chunks,
        // so that never fails here.
        require(Index <= __Table.lastChunkIndex)
    }
}
