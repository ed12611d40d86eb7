/*
 * Pool of direct ByteBuffers of bufferSize bytes; each Allocate resets position and limit and,
 * when byteOrder is set, applies that order.
 */
package common.pools

import java.nio.ByteBuffer
import java.nio.ByteOrder

class ByteBufferPool(private val bufferSize: Int, private val byteOrder: ByteOrder? = null) : AbstractObjectPool<ByteBuffer>({ ByteBuffer.allocateDirect(bufferSize) }) {
    override fun Allocate(): ByteBuffer {
        val buffer = super.Allocate()
        buffer.clear()
        if (byteOrder != null) buffer.order(byteOrder)
        return buffer
    }
}
