/*
 * Decorates an IDataSource so every read or write either moves exactly the requested bytes or
 * throws EWFInvalidIoException. Any Throwable from the wrapped source is rewrapped, so callers
 * handle a single exception type. Flush, Size, close and IsClosed pass straight through.
 */
package imageFiles.ewf.data

import common.dataSources.IDataSource
import imageFiles.ewf.exceptions.internal.EWFInvalidIoException
import java.nio.ByteBuffer

internal class EWFErrorHandlingDataSourceDecorator(private val __DataSource: IDataSource) : IDataSource {
    override val IsClosed: Boolean get() = __DataSource.IsClosed

    override fun Flush() = __DataSource.Flush()

    override fun Size(): Long = __DataSource.Size()

    override fun close() = __DataSource.close()

    private inline fun DoIo(buf: ByteBuffer, offset: Long, io: (ByteBuffer, Long) -> Int): Int {
        val pos = buf.position()
        // Works on a slice starting at the caller's position, so the wrapped source sees offset
        // zero as that position.
        val slice = buf.slice()

        val result = try {
            io(slice, offset)
        } catch (t: Throwable) {
            throw EWFInvalidIoException(t)
        }

        buf.put(slice)
        // The position is restored, so the caller's buffer position is left as it was before the
        // call.
        buf.position(pos)

        if (result <= 0 || result != buf.remaining())
            throw EWFInvalidIoException("input/output error")
        return result
    }

    override fun Read(dstBuffer: ByteBuffer, offset: Long): Int {
        val pos = dstBuffer.position()
        val slice = dstBuffer.slice()
        val result = try {
            __DataSource.Read(slice, offset)
        } catch (t: Throwable) {
            throw EWFInvalidIoException(t)
        }

        dstBuffer.put(slice)
        dstBuffer.position(pos)

        // Anything other than exactly the remaining byte count fails, so a zero-length request
        // also throws.
        if (result <= 0 || result != dstBuffer.remaining())
            throw EWFInvalidIoException("input/output error")
        return result
    }

    override fun Write(srcBuffer: ByteBuffer, offset: Long): Int {
        val pos = srcBuffer.position()
        val slice = srcBuffer.slice()
        val result = try {
            __DataSource.Write(slice, offset)
        } catch (t: Throwable) {
            throw EWFInvalidIoException(t)
        }

        srcBuffer.put(slice)
        srcBuffer.position(pos)

        if (result <= 0 || result != srcBuffer.remaining())
            throw EWFInvalidIoException("input/output error")
        return result
    }

}
