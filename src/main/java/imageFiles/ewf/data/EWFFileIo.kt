package imageFiles.ewf.data

import common.LastUsedEntryPrioritizedCache
import common.dataSources.IDataSource
import common.extensions.IsLittleEndian
import common.extensions.ToLittleEndian

import imageFiles.ewf.EWFParameters
import imageFiles.ewf.enums.EWFCompressionLevel
import imageFiles.ewf.exceptions.internal.EWFChecksumException
import imageFiles.ewf.sections.ChunkOffsetList
import imageFiles.ewf.sections.EWFTableSection

import java.nio.ByteBuffer

/**
 * provides functions to read and write data into special EWF file format. But EWF is not your ordinary file format,
 * so things are a little more complicated here:
 *
 * Data can be written and read together with a trailing Adler-32 checksum, or compressed with the
 * compression given by the [EWFParameters]. A compressed write falls back to storing the data uncompressed with
 * its checksum when compression doesn't make it smaller (unless compressed writing is forced).
 *
 * All plain reads and writes are passed on to the underlying data source through an
 * [EWFErrorHandlingDataSourceDecorator].
 */
class EWFFileIo(dataSource: IDataSource, private val __Parameters: EWFParameters) : AutoCloseable, IDataSource by EWFErrorHandlingDataSourceDecorator(dataSource), ITransformingChannel {
    /*
     * Caches the chunk offset lists of the EWF table sections, prioritizing the last used entries.
     * This class is highly interwoven with the data access class,
     * that's why the [EWFTableSection.ChunkOffsetListAllocator] here.
     */
    override val eWFTableDataManager: LastUsedEntryPrioritizedCache<EWFTableSection, ChunkOffsetList> =
        LastUsedEntryPrioritizedCache(50, EWFTableSection.ChunkOffsetListAllocator(this))

    /**
     * Due to performance reasons buffered. Only use from one function at a time!
     */
    private val checksumBuffer: ByteBuffer = ByteBuffer.allocateDirect(UInt.SIZE_BYTES).ToLittleEndian()

    override fun ReadWithChecksum(dst: ByteBuffer, position: Long): Int {
        // At least one data byte must precede the four checksum bytes.
        require(dst.remaining() > UInt.SIZE_BYTES)
        // The trailing checksum is read with getInt, so the byte order must be little endian.
        require(dst.IsLittleEndian())

        val pos = dst.position()
        val limit = dst.limit()

        //read data and trailing checksum
        Read(dst, position)
        dst.position(limit - UInt.SIZE_BYTES).let {
            val adlerRead: Int = dst.int
            // The checksum covers only the data from the original position up to the checksum
            // bytes.
            val adlerComputed: Int = dst.position(pos).limit(limit - UInt.SIZE_BYTES).let { __Parameters.compression.CalculateChecksum(dst) }
            if (adlerRead != adlerComputed) {
                throw EWFChecksumException(position, dst)
            }
        }
        // The buffer is handed back narrowed to the data alone, with the checksum cut off the
        // limit. A 100-byte buffer therefore returns 96.
        dst.position(pos).limit(limit - UInt.SIZE_BYTES)
        return dst.remaining()
    }

    override fun WriteWithChecksum(src: ByteBuffer, position: Long): Int {
        checksumBuffer.clear()
        checksumBuffer.putInt(__Parameters.compression.CalculateChecksum(src).toInt())
        // Clearing resets the position to zero so that all four checksum bytes are written.
        checksumBuffer.clear()

        var written = Write(src, position)
        // The checksum goes directly after the bytes actually written.
        written += Write(checksumBuffer, position + written)
        return written
    }

    override fun ReadCompressed(dst: ByteBuffer, compressedLength: Int, position: Long): Int {
        require(compressedLength > 0)

        //read compressed data
        val bufferForCompressedData = __Parameters.compression.AllocateBufferForReadCompressed(compressedLength)
            .clear().limit(compressedLength) as ByteBuffer

        Read(bufferForCompressedData, position)
        __Parameters.compression.Decompress(bufferForCompressedData, dst)
        return dst.remaining()
    }

    override fun WriteCompressed(
        src: ByteBuffer,
        level: EWFCompressionLevel,
        position: Long,
        alwaysWriteCompressed: Boolean
    ): ITransformingChannel.CompressedWriteResult {
        val compressedData = __Parameters.compression.Compress(src, level)
        // Compressed output of equal or greater size is stored uncompressed, unless compressed
        // writing is forced.
        val writeCompressed = alwaysWriteCompressed || compressedData.remaining() < src.remaining()
        val writtenLength = if (writeCompressed) {
            Write(compressedData, position)
        } else {
            // This length includes the four checksum bytes, so a 32768-byte chunk reports 32772.
            WriteWithChecksum(src, position)
        }
        // The flag tells the caller which form landed on disk.
        return ITransformingChannel.CompressedWriteResult(writtenLength, writeCompressed)
    }
}
