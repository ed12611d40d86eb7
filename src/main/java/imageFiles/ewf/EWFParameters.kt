/*
 * Bundles chunk size, segment limit, compression level, image type and a zlib binding, and derives
 * working sizes from them. The init check runs before the property initialisers, which then run in
 * declaration order. The derived values are the checksummed chunk size, the per-portion media
 * limit and chunks per batch. Two little-endian buffer pools are sized from these, one for a
 * checksummed chunk and one for a whole batch.
 */
package imageFiles.ewf

import common.pools.ByteBufferPool

import imageFiles.ewf.data.EWFCompression
import imageFiles.ewf.enums.EWFCompressionLevel
import imageFiles.ewf.enums.EWFType
import imageFiles.ewf.zlib.IZlib

import java.nio.ByteOrder

private const val MAX_PORTION_MEDIA_SIZE_INCLUDING_CHECKSUMS : Long = (1L shl 31)
class EWFParameters(
    val ChunkSize: Int,
    val maxSegmentSize: MaxSegmentSize,
    val compressionLevel: EWFCompressionLevel,
    val type: EWFType,

    maxPortionMediaSize: Long? = null,
    val zlib: IZlib = IZlib.PlatformZlib
) {
    init {
        // Throws IllegalArgumentException when zlib's worst-case compressed size for one chunk
        // exceeds Int.MAX_VALUE.
        require(zlib.CompressBound(ChunkSize.toLong()) <= Int.MAX_VALUE)
    }

    // Each chunk is followed by a 4-byte checksum
    val ChunkSizeWithChecksum = ChunkSize + 4

    // The default counts whole checksummed chunks in 2^31 bytes, then multiplies by the payload
    // size. For ChunkSize 32768: 2147483648 / 32772 = 65528, then × 32768 = 2147221504.
    val maxPortionMediaSize = maxPortionMediaSize ?:
        (MAX_PORTION_MEDIA_SIZE_INCLUDING_CHECKSUMS / ChunkSizeWithChecksum * ChunkSize)

    // Number of chunks fitting into a 2 MiB batch
    val ChunksInBatch = 2097152 / ChunkSize
    val IsCompressed = compressionLevel != EWFCompressionLevel.NO_COMPRESSION

    val chunkWithChecksumSizedPool =
        ByteBufferPool(ChunkSizeWithChecksum, ByteOrder.LITTLE_ENDIAN)

    // For ChunkSize 32768 this is 64 × 32772 = 2097408 bytes. A ChunkSize above 2 MiB gives 0
    // chunks and a zero-sized buffer.
    val BatchSizeBufferPool = ByteBufferPool(ChunksInBatch * ChunkSizeWithChecksum, ByteOrder.LITTLE_ENDIAN)

    // Built on first access, after construction has finished.
    internal val compression : EWFCompression by lazy { EWFCompression(this) }
}
