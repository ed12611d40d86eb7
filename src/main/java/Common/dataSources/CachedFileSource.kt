/*
 * Wraps a data source and gathers contiguous small writes in a 2 MiB direct buffer. They are
 * passed on as one write when a new write breaks the sequence or does not fit, and before any
 * read, flush or close. Size is tracked locally, so it includes bytes still cached.
 */
package common.dataSources

import java.nio.ByteBuffer
import kotlin.math.max

class CachedFileSource(private val __Source: IDataSource) : IDataSource {
    override val IsClosed: Boolean
        get() = __Source.IsClosed
    
    private val __CachedBuffer: ByteBuffer = ByteBuffer.allocateDirect(0x20_0000)
    private var __LastWrittenOffsetExclusive = 0L
    private var __SourceSize = __Source.Size()

    override fun Write(srcBuffer: ByteBuffer, offset: Long): Int {
        // A non-contiguous write flushes whatever is cached for the previous position
        if (offset != __LastWrittenOffsetExclusive) {
            WriteFromCache()
        }
        val bytes = srcBuffer.remaining()
        // Writes that are too large or fill the whole buffer flush the cache first, so the source
        // gets writes in order, then skip the cache.
        val written = if (bytes > __CachedBuffer.remaining() || bytes == __CachedBuffer.capacity()) {
            WriteFromCache()
            __Source.Write(srcBuffer, offset)
        } else {
            __CachedBuffer.put(srcBuffer)
            bytes
        }
        // Size grows only by the bytes past the current end: with size 100, offset 90 and 20 bytes
        // written, it grows by 10.
        __SourceSize += max(written - (__SourceSize - offset), 0L)
        __LastWrittenOffsetExclusive = offset + written
        return written
    }

    override fun Read(dstBuffer: ByteBuffer, offset: Long): Int {
        WriteFromCache()
        return __Source.Read(dstBuffer, offset)
    }

    override fun Flush() {
        WriteFromCache()
        __Source.Flush()
    }

    override fun close() {
        WriteFromCache()
        __Source.close()
    }

    override fun Size(): Long = __SourceSize

    private fun WriteFromCache() {
        val bytesCount = __CachedBuffer.position()
        if (bytesCount > 0) {
            __CachedBuffer.position(0)
            __CachedBuffer.limit(bytesCount)
            // The cached bytes end at the last written offset, so they start at that offset minus
            // their count.
            __Source.Write(__CachedBuffer, __LastWrittenOffsetExclusive - __CachedBuffer.limit())
            __CachedBuffer.clear()
        }
    }
}
