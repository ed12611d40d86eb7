/*
 * Reads and writes the fixed 1048-byte body shared by volume and data sections, with fields at set
 * positions and reserved gaps skipped. Reading parses the body and rejects any leftover bytes.
 * Writing fills a zeroed buffer in the same order, writes it with a checksum at bodyOffset, then
 * finalizes the descriptor with the returned length. The volume subclass sets up the fields for a
 * new image, and the data subclass copies them from a volume section.
 */
package imageFiles.ewf.sections

import common.getUInt
import common.getULong
import common.extensions.skip

import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.enums.EWFCompressionLevel
import imageFiles.ewf.enums.EWFMediaFlags
import imageFiles.ewf.enums.EWFMediaType
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException

import java.nio.ByteBuffer
import java.util.UUID

// We treat volume and data sections the same.
sealed class EWFVolumeDataSection(
    type: SectionType,
    sectionStart: Long,
    nextOffset: Long,
    size: Long
) : EWFSection(type, sectionStart, nextOffset, size )
{
    var mediaType: EWFMediaType = EWFMediaType.Removable
    var chunkCount: UInt = 0u
    var sectorsPerChunk: UInt = 0u
    var bytesPerSector: UInt = 0u
    var sectorsCount: ULong = 0u
    var mediaFlags: EWFMediaFlags = EWFMediaFlags.Zero
    var PALMStartSector: UInt = 0u
    var SMARTStartSector: UInt = 0u
    var compressionLevel: EWFCompressionLevel = EWFCompressionLevel.NO_COMPRESSION
    var errorGranularity: UInt = 0u
    var fileSetIdentifier: UUID = UUID(0, 0)

    /**
     * Sets only the two size fields; they reach the file on the next WriteSection.
     */
    fun UpdateMediaSize(chunkCount: UInt, sectorsCount: ULong)
    {
        this.chunkCount = chunkCount
        this.sectorsCount = sectorsCount
    }

    override fun ReadSection(io: ITransformingChannel)
    {
        val body = ReadBody(io)

        val type = body.get()
        // first throws if no media type has this byte, so an unknown value aborts reading; the
        // flags below behave the same.
        mediaType = EWFMediaType.values().first { it.value == type }
        body.skip(3)
        chunkCount = body.getUInt()
        sectorsPerChunk = body.getUInt()
        bytesPerSector = body.getUInt()
        sectorsCount = body.getULong()
        body.skip(12)
        val flags = body.get()
        mediaFlags = EWFMediaFlags.values().first { it.value == flags }
        body.skip(3)
        PALMStartSector = body.getUInt()
        body.skip(4)
        SMARTStartSector = body.getUInt()
        compressionLevel = EWFCompressionLevel[body.get()]
        body.skip(3)
        errorGranularity = body.getUInt()
        body.skip(4)
        // The UUID is read as two longs in the buffer's byte order, matching the order
        // WriteSection puts them.
        var msb = body.getLong(); var lsb = body.getLong()
        fileSetIdentifier = UUID(msb, lsb)
        // Fields end at byte 80, and these skips cover the remaining 968 bytes, so a body longer
        // than 1048 bytes fails the check below.
        body.skip(963)
        body.skip(5)
        if (body.remaining() > 0)
            throw EWFIllegalStateException("volume: incorrect content size")
    }

    override fun WriteSection(io: ITransformingChannel)
    {
        // Starts zero-filled, so every skipped reserved range is written as zeros.
        val body: ByteBuffer = AllocateZeros(1048)

        body.put(mediaType.value); body.skip(3)
        body.putInt(chunkCount.toInt())
        body.putInt(sectorsPerChunk.toInt())
        body.putInt(bytesPerSector.toInt())
        body.putLong(sectorsCount.toLong())
        body.skip(12)
        body.put(mediaFlags.value); body.skip(3)
        body.putInt(PALMStartSector.toInt()); body.skip(4)
        body.putInt(SMARTStartSector.toInt())
        body.put(compressionLevel.Value)
        body.skip(3)
        body.putInt(errorGranularity.toInt())
        body.skip(4)

        val (msb, lsb) = fileSetIdentifier.getMostSignificantBits() to
        fileSetIdentifier.getLeastSignificantBits()
        body.putLong(msb); body.putLong(lsb)
        body.skip(963)
        body.skip(5)
        // Offsets add up as 1 + 3 + 4 + 4 + 4 + 8 + 12 + 1 + 3 + 4 + 4 + 4 + 1 + 3 + 4 + 4 + 16 +
        // 963 + 5 = 1048, so the buffer is exactly full here.
        if (body.remaining() > 0) throw EWFIllegalStateException("volume: incorrect content size")

        // Resets the position to 0 and the limit to capacity so the whole body is written, not the
        // empty remainder after the last put.
        body.clear()
        val tableShape = io.WriteWithChecksum(body, bodyOffset)

        WriteFinalizeSectionDescriptor(io, tableShape.toLong())
    }

    class EWFVolumeSection(
        sectionStart: Long,
        nextOffset: Long,
        size: Long
    ) :
        EWFVolumeDataSection(SectionType.Volume, sectionStart, nextOffset, size )
    {
        fun Fill(
            sectorsPerChunk: Int,
            bytesPerSector: Int,
            compressionLevel: EWFCompressionLevel,
            mediaType: Byte,
            mediaFlags: Byte )
        {
            this.mediaType = EWFMediaType.From(mediaType)
            this.sectorsPerChunk = sectorsPerChunk.toUInt()
            this.bytesPerSector = bytesPerSector.toUInt()
            this.mediaFlags = EWFMediaFlags.from(mediaFlags)
            this.compressionLevel = compressionLevel
            // Error granularity is set to one chunk's sector count, and each Fill draws a new
            // random file-set UUID.
            errorGranularity = sectorsPerChunk.toUInt()
            fileSetIdentifier = UUID.randomUUID()
        }
    }

    class EWFDataSection(
        sectionStart: Long,
        nextOffset: Long,
        size: Long
    ) :
        EWFVolumeDataSection(SectionType.Data, sectionStart, nextOffset, size )
    {
        /**
         * Copies every field, including the UUID, so the data section matches the volume section,
         * and returns this for chaining.
         */
        fun Import(other: EWFVolumeSection): EWFDataSection
        {
            mediaType = other.mediaType
            chunkCount = other.chunkCount
            sectorsPerChunk = other.sectorsPerChunk
            bytesPerSector = other.bytesPerSector
            sectorsCount = other.sectorsCount
            mediaFlags = other.mediaFlags
            PALMStartSector = other.PALMStartSector
            SMARTStartSector = other.SMARTStartSector
            compressionLevel = other.compressionLevel
            errorGranularity = other.errorGranularity
            fileSetIdentifier = other.fileSetIdentifier
            return this
        }
    }
}
