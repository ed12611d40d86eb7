/*
 * Reads and writes an Error2 section body. The body is a fixed-size header whose first unsigned
 * 32-bit value is an entry count, followed by that many pairs of 32-bit integers kept in entries.
 * ReadSection fills entries and checks the running byte total against the section size.
 * WriteSection writes the count and the entries, then finalizes the section descriptor with the
 * number of bytes written.
 */
package imageFiles.ewf.sections

import common.extensions.ToLittleEndian
import common.getUInt

import imageFiles.ewf.data.AllocateReadWithChecksum
import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException

import java.nio.ByteBuffer

class EWFError2Section(
        sectionStart: Long,
        nextOffset: Long,
        size: Long
)
    : EWFSection(SectionType.Error2, sectionStart, nextOffset, size) {

    companion object {
        private const val HEADER_SIZE = 0x208
    }

    val entries: MutableList<Pair<Int, Int>> = mutableListOf()

    override fun ReadSection(io: ITransformingChannel) {
        // The running total must end equal to size: 76, plus the 520-byte header and 4, plus 16
        // and 4 for two entries, requires size 620.
        var wholeRead = 76
        var error2Header: ByteBuffer = io.AllocateReadWithChecksum(HEADER_SIZE, bodyOffset)
        wholeRead += (error2Header.capacity() + java.lang.Integer.BYTES)
        val numberOfEntriesU = error2Header.getUInt()
        if (numberOfEntriesU.toLong() > Int.MAX_VALUE) {
            throw EWFIllegalArgumentException("${EWFError2Section::class.simpleName}: number of entries exceeds Int.MAX")
        }
        val numberOfEntries = numberOfEntriesU.toInt()

        // Error2Body
        val error2BodySize = numberOfEntries.toLong() * (2 * Integer.BYTES) + Integer.BYTES
        if (error2BodySize > size - wholeRead || error2BodySize > Int.MAX_VALUE)
            throw EWFIllegalStateException("error2: incorrect section content size")
        val error2Body: ByteBuffer = io.AllocateReadWithChecksum(
                error2BodySize.toInt(),
                bodyOffset + HEADER_SIZE)
        // Each entry reads two ints in order into one Pair; entries is appended to here, never
        // cleared.
        wholeRead += (0 until numberOfEntries).map {
            entries.add(Pair(error2Body.int, error2Body.int))
            2 * Int.SIZE_BYTES
        }.sum() + Int.SIZE_BYTES
        if (wholeRead.toLong() != size)
            throw EWFIllegalStateException("error2: incorrect section content size")
    }

    override fun WriteSection(io: ITransformingChannel) {
        var written: Long = 0

        AllocateZeros(HEADER_SIZE - java.lang.Integer.BYTES).apply {
            putInt(entries.size)
            // clear() resets the position to zero, so the whole zero-padded buffer is written, not
            // just the count.
            clear()
            written += io.WriteWithChecksum(this, bodyOffset)
        }

        ByteBuffer.allocateDirect(entries.size * 2 * Integer.BYTES).ToLittleEndian().apply {
            entries.forEach { putInt(it.first); putInt(it.second) }
            clear()
            written += io.WriteWithChecksum(this, bodyOffset + written)
        }
        WriteFinalizeSectionDescriptor(io, written)
    }
}
