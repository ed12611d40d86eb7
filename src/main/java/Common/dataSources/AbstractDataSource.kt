/*
 * Base data source that returns -1 from reads and writes once closed, and marks itself dirty
 * before passing each write to the subclass hook.
 */
package common.dataSources

import java.nio.ByteBuffer

abstract class AbstractDataSource : IDataSource {
    protected abstract fun WriteInternal(srcBuffer: ByteBuffer, offset: Long): Int
    protected abstract fun ReadInternal(dstBuffer: ByteBuffer, offset: Long): Int

    /**
     * Volatile so that a close on one thread is seen by reads and writes on others.
     */
    @Volatile
    protected var __IsClosed = false

    @Volatile
    protected var __IsDirty = false

    final override val IsClosed: Boolean
        get() = __IsClosed

    final override fun Write(srcBuffer: ByteBuffer, offset: Long): Int {
        if (__IsClosed) {
            return -1
        }
        __IsDirty = true
        return WriteInternal(srcBuffer, offset)
    }

    final override fun Read(dstBuffer: ByteBuffer, offset: Long): Int {
        if (__IsClosed) {
            return -1
        }
        return ReadInternal(dstBuffer, offset)
    }

    override fun Flush() = Unit

    /**
     * Flush runs first because Write returns -1 once the source is closed.
     */
    override fun close() {
        Flush()
        __IsClosed = true
    }
}
