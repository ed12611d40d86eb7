/*
 * Wraps the zlib binding from EWFParameters for chunk compression, decompression and Adler-32
 * checksums. It keeps reusable direct little-endian buffers sized to zlib's worst-case output for
 * one chunk. Those buffers are handed back to callers and overwritten by the next call, so a
 * result must be consumed before the same method runs again. CompressChunks compresses a batch on
 * the common ForkJoinPool, one pool buffer per chunk. For large batches it first compresses a
 * sample of eight chunks and skips the rest when the sample barely shrinks.
 */
package imageFiles.ewf.data

import common.extensions.ToLittleEndian
import imageFiles.ewf.EWFParameters
import imageFiles.ewf.enums.EWFCompressionLevel
import imageFiles.ewf.enums.ZlibResult
import imageFiles.ewf.exceptions.internal.EWFCompressionException
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ForkJoinPool

/**
 * Sets the size of the sample batch and of the initial buffer pool; the sampling path runs only
 * when there are more than twice this many chunks.
 */
private const val CHUNKS_COUNT_FOR_PARALLEL_COMPRESSION = 8
/**
 * If the sample compresses to more than this percentage of its input size, the remaining chunks
 * are not compressed.
 */
private const val MINIMAL_COMPRESSION_PERCENTAGE = 80

internal class EWFCompression(private val __Parameters: EWFParameters) {
    private val __ParallelPool = ForkJoinPool.commonPool()

    private val __ParallelBuffers by lazy {
        (0 until CHUNKS_COUNT_FOR_PARALLEL_COMPRESSION).map { AllocateNewBuffer() }.toMutableList()
    }

    private val __CompressionBuffer by lazy { AllocateNewBuffer() }

    private val __BufferForReadCompressed by lazy { AllocateNewBuffer() }

    /**
     * CompressBound of ChunkSize makes sure the worst-case zlib output of any single full chunk
     * fits.
     */
    private fun AllocateNewBuffer() = ByteBuffer.allocateDirect(
        __Parameters.zlib.CompressBound(__Parameters.ChunkSize.toLong()).toInt()
    ).ToLittleEndian()

    fun AllocateBuffer(size: Int): ByteBuffer {
        return AllocateOrGetBuffer(size, __CompressionBuffer)
    }

    fun AllocateBufferForReadCompressed(size: Int): ByteBuffer {
        return AllocateOrGetBuffer(size, __BufferForReadCompressed)
    }

    /**
     * Returns the shared buffer with its limit set to size when it fits, otherwise a fresh direct
     * buffer that is not kept.
     */
    private fun AllocateOrGetBuffer(size: Int, existingBuffer: ByteBuffer) = if (size > existingBuffer.capacity()) {
        ByteBuffer.allocateDirect(size).ToLittleEndian()
    } else {
        existingBuffer.clear().limit(size) as ByteBuffer
    }

    fun Compress(src: ByteBuffer, level: EWFCompressionLevel): ByteBuffer {
        // CompressBound can exceed the input length for incompressible data, and the require
        // guards the toInt below.
        val size = __Parameters.zlib.CompressBound(src.remaining().toLong())
        require(size <= Int.MAX_VALUE)
        val comp = AllocateBuffer(size.toInt())
        __Parameters.zlib.Compress2(comp, src, level.zlibCompressionLevel)
        return comp
    }

    private fun CompressOneChunk(src: ByteBuffer, dst: ByteBuffer): Pair<ZlibResult, ByteBuffer> {
        dst.clear()
        val res = __Parameters.zlib.Compress2(dst, src, __Parameters.compressionLevel.zlibCompressionLevel)
        return res to dst
    }

    fun CompressChunks(chunks: List<ByteBuffer>): List<ByteBuffer> {
        val chunksCount = chunks.size
        // Grows the pool so that the zip calls below give every chunk its own buffer; when the
        // pool is longer, zip stops at the chunk count.
        if (chunksCount > __ParallelBuffers.size) {
            val compressionBuffers = (0 until chunksCount - __ParallelBuffers.size).map { AllocateNewBuffer() }
            __ParallelBuffers.addAll(compressionBuffers)
        }

        if (chunks.size > CHUNKS_COUNT_FOR_PARALLEL_COMPRESSION * 2) {
            // The first map submits all eight tasks before the second map blocks on any of them,
            // so they run concurrently.
            val firstResult = chunks.take(CHUNKS_COUNT_FOR_PARALLEL_COMPRESSION)
                .zip(__ParallelBuffers)
                .map { (src, dst) ->
                    CompletableFuture.supplyAsync({ CompressOneChunk(src, dst) }, __ParallelPool)
                }.map { it.get() }

            firstResult.forEach { ThrowIfZlibError(it.first) }

            val compressedSize = firstResult.fold(0) { sum, (_, comp) -> sum + comp.remaining() }
            // With 32768-byte chunks, the limit is 8 * 32768 * 80 / 100 = 209715, so a sample
            // whose buffers hold more than that in total triggers the early return of cleared pool
            // buffers.
            if (CHUNKS_COUNT_FOR_PARALLEL_COMPRESSION * chunks.first().remaining() * MINIMAL_COMPRESSION_PERCENTAGE / 100 < compressedSize) {
                // data is probably already compressed, no need to compress more
                return __ParallelBuffers.take(chunksCount)
                    .onEach { it.clear() }
            }

            val secondResult = chunks.drop(CHUNKS_COUNT_FOR_PARALLEL_COMPRESSION)
                .zip(__ParallelBuffers.drop(CHUNKS_COUNT_FOR_PARALLEL_COMPRESSION))
                .map { (src, dst) ->
                    CompletableFuture.supplyAsync({ CompressOneChunk(src, dst) }, __ParallelPool)
                }.map { it.get() }

            val results = firstResult + secondResult

            results.forEach { ThrowIfZlibError(it.first) }

            // firstResult + secondResult keeps the results in the same order as the input chunks.
            return results.map { it.second }
        } else {
            val results = chunks.zip(__ParallelBuffers)
                .map { (src, dst) ->
                    CompletableFuture.supplyAsync({ CompressOneChunk(src, dst) }, __ParallelPool)
                }.map { it.get() }

            results.forEach { ThrowIfZlibError(it.first) }
            return results.map { it.second }
        }
    }

    fun Decompress(src: ByteBuffer, dst: ByteBuffer) {
        val res = __Parameters.zlib.Uncompress(dst, src)
        ThrowIfZlibError(res)
    }

    private fun ThrowIfZlibError(res: ZlibResult) {
        if (!res.isOk) {
            throw EWFCompressionException(res)
        }
    }

    fun CalculateChecksum(data: ByteBuffer): Int {
        return __Parameters.zlib.Adler32(data)
    }
}
