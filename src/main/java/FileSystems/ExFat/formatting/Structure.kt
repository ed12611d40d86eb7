/*
 * Base for on-disk structures, which yield their bytes as a sequence of sector buffers built
 * through AllocateBuffer in the structure's byte order.
 */
package fileSystems.exFat.formatting

import java.nio.ByteBuffer
import java.nio.ByteOrder

abstract class Structure(private val __ByteOrder: ByteOrder)
{
    protected fun AllocateBuffer(capacity: Int, fill: (ByteBuffer) -> Unit): ByteBuffer
    {
        val buffer = ByteBuffer.allocateDirect(capacity)
        buffer.order(__ByteOrder)
        fill(buffer)
        // Resets position and limit so the whole buffer is readable after fill has advanced it.
        buffer.clear()
        val readOnlyBuffer = buffer.asReadOnlyBuffer()
        // A read-only view of a ByteBuffer starts in big-endian order, so the order is set again
        // here.
        readOnlyBuffer.order(__ByteOrder)
        return readOnlyBuffer
    }

    abstract fun GetProcessedSectors(deviceSectorSize: Int): Sequence<ByteBuffer>
}
