/*
 * Presents one contiguous extent of a larger data source as a data source of its own, shifting
 * every offset by the extent start. Writes may begin only inside the current data or at its end,
 * so the extent grows at its tail; reads must lie wholly inside it. The extent property reports
 * the fixed start and the current size.
 */
package imageFiles.ewf.l01

import common.dataSources.AbstractDataSource
import common.dataSources.IDataSource

import imageFiles.ewf.enums.EWFType
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException
import imageFiles.ewf.l01.sections.categories.fileEntries.BinaryExtent

import java.nio.ByteBuffer

import kotlin.math.max

class SingleExtentDataSource(
    private val target: IDataSource,
    extent: BinaryExtent? = null,
) :
    AbstractDataSource(), IWithAlignment {
    // Without an extent, the data is appended at the current end of the target.
    private val extentOffset = extent?.offset ?: target.Size()

    private var size: Long = extent?.size ?: 0L

    private val alignmentInBytes = EWFType.L01.bytesPerSectorInVolumeDataSection

    val extent: BinaryExtent
        get() = BinaryExtent(extentOffset, size)

    override fun Size(): Long {
        return size
    }

    override fun AlignmentOverflowInBytes(): Int {
        // Overflow is measured on the whole target, not on this extent.
        return (target.Size() % getAlignmentInBytes()).toInt()
    }

    override fun getAlignmentInBytes(): Int {
        return alignmentInBytes
    }

    override fun WriteInternal(srcBuffer: ByteBuffer, offset: Long): Int {
        // Example: with size 100, a write at offset 100 appends, while one at 101 is refused.
        require(offset >= 0 && offset <= size) { throw EWFIllegalArgumentException("Write request is out of bounds") }
        val tgtOffset = extentOffset + offset
        val wrote = target.Write(srcBuffer, tgtOffset)
        // Size grows only when a write ends past it; overwriting earlier bytes leaves it.
        size = max(size, offset + wrote)
        // The buffer is marked fully consumed whatever count the target returned.
        srcBuffer.position(srcBuffer.limit())
        return wrote
    }

    override fun ReadInternal(dstBuffer: ByteBuffer, offset: Long): Int {
        val remainingBytes = size - offset
        // A read must fit whole; with size 100, ten bytes at offset 95 is refused.
        require(offset >= 0 && remainingBytes >= dstBuffer.remaining()) { throw EWFIllegalArgumentException("Read request is out of bounds") }

        val tgtOffset = extentOffset + offset
        val read = target.Read(dstBuffer, tgtOffset)
        dstBuffer.position(dstBuffer.limit())
        return read
    }
}
