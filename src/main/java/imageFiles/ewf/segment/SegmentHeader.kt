/*
 * Builds and checks the 13-byte header at the start of each segment file. GetBytes lays out the
 * type's signature, a fixed run of bytes and the one-based segment number. Parse reads these bytes
 * back from offset 0 and accepts them only if they equal the expected E01 or L01 header for the
 * given index. It then recovers the type and zero-based index from them.
 */
package imageFiles.ewf.segment

import common.extensions.byteArray
import common.extensions.skip

import imageFiles.ewf.data.EWFFileIo
import imageFiles.ewf.enums.EWFType
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.sections.EWFSection

import java.nio.ByteBuffer

class SegmentHeader(val Type : EWFType, val Index : Int)
{
    companion object
    {
        const val SIZE = 13

        fun Parse(io : EWFFileIo, segmentIndexZeroBased : Int) : SegmentHeader
        {
            val actualHeader = EWFSection.AllocateZeros(SIZE)
            io.Read(actualHeader, 0L)

            val expectedHeaders = setOf(
                SegmentHeader(Type = EWFType.E01, Index = segmentIndexZeroBased).GetBytes(),
                SegmentHeader(Type = EWFType.L01, Index = segmentIndexZeroBased).GetBytes())

            // ByteBuffer equality compares remaining bytes, so the header must match one of the
            // two expected encodings for this exact index, byte for byte.
            if (!expectedHeaders.contains(actualHeader))
                throw EWFIllegalStateException("Invalid segment file header")

            return SegmentHeader.Parse(actualHeader)
        }

        private fun Parse(actualHeader : ByteBuffer) : SegmentHeader
        {
            val signature = actualHeader.byteArray(3).decodeToString()
            val type = EWFType.values().firstOrNull { type -> type.signature == signature } ?:
                throw EWFIllegalStateException("Invalid segment signature")

            // The segment number is read after the signature's three bytes and six skipped bytes,
            // at the position where GetBytes writes it.
            val index = actualHeader.skip(6).getShort()

            // The stored number is one-based, so a stored 1 is read back as index 0.
            return SegmentHeader(type, index.toInt() - 1)
        }
    }

    val size : Long = SIZE.toLong()

    fun GetBytes() : ByteBuffer
    {
        val segmentIndexZeroBased = Index
        // Index 0 is written as segment number 1.
        val segmentNumber = (segmentIndexZeroBased + 1).toShort()
        val sig = Type.signature.encodeToByteArray()
        // The final clear resets the position to 0, so the buffer can be written or compared from
        // its start.
        return EWFSection.AllocateZeros(SIZE)
            .put(sig)
            .put(9)
            .put(13)
            .put(10)
            .put(0xff.toByte())
            .put(0)
            .put(1)
            .putShort(segmentNumber)
            .put(0)
            .put(0)
            .clear()
    }
}
