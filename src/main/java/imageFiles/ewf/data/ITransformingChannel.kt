package imageFiles.ewf.data

import common.LastUsedEntryPrioritizedCache
import common.dataSources.IDataSource

import imageFiles.ewf.enums.EWFCompressionLevel
import imageFiles.ewf.sections.ChunkOffsetList
import imageFiles.ewf.sections.EWFTableSection

import java.nio.ByteBuffer

/**
 * Additional interface for EWFFileIo which can transform data from media size to file size and back
 */
interface ITransformingChannel : IDataSource {
    /** Returns data for lru-cache for imageFiles.ewf.sections.EWFTableSection */
    val eWFTableDataManager: LastUsedEntryPrioritizedCache<EWFTableSection, ChunkOffsetList>

    /**
     * Reads next dst.remaining bytes from input and validates their checksum.
     * @param dst destination for read data
     * @param position position of bytes to read
     * @return number of bytes read, possibly zero, or -1 if the given position is greater than or equal to the file's current size
     * */
    fun ReadWithChecksum(dst: ByteBuffer, position: Long): Int

    /**
     * Writes next src.remaining bytes into output.
     * Calculates and writes checksum.
     * @param src source for writing data
     * @param position position to write bytes at
     * @return number of bytes written and possibly zero
     * */
    fun WriteWithChecksum(src: ByteBuffer, position: Long): Int

    /***
     * Read and decompress next data block of compressed length into [dst].
     * Position of [dst] changes according to length of decompressed data.
     * @param dst destination buffer for decompressed data.
     * @param compressedLength compressed length of data, can be greater then actual data, extra data are skipped
     * @return number of bytes read without compression
     */
    fun ReadCompressed(dst: ByteBuffer, compressedLength: Int, position: Long): Int

    /***
     * Compress and write source bytes in [src] buffer using compression level specified in [level]
     * and calculate crc checksum.
     * @param src source buffer with data to write.
     * @param level compression level used for the data
     * @param position position to write [src].remaining bytes at
     * @param alwaysWriteCompressed whether the data must be written compressed
     * @return length of written bytes and flag if data were compressed
     */
    fun WriteCompressed(src: ByteBuffer, level: EWFCompressionLevel, position: Long, alwaysWriteCompressed: Boolean = true): CompressedWriteResult

    /**
     * Result of a compressed write. WrittenLength is the byte count stored for the chunk and
     * WasWrittenCompressed says whether the data ended up compressed. With alwaysWriteCompressed
     * false, the data may be stored uncompressed. Chunks copy the flag into the table's compressed
     * flag and pass the length to the sectors section. For a partial write held in a chunk cache,
     * WrittenLength is the end of the cached data, not bytes on disk.
     */
    data class CompressedWriteResult(val WrittenLength: Int, val WasWrittenCompressed: Boolean)
}
