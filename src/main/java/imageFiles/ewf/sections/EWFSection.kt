/*
 * Models one section of an EWF image file: a fixed-size descriptor holding a 16-byte ASCII type
 * name, the offset of the next section and the total size, followed by a body. The companion reads
 * a descriptor through an ITransformingChannel, maps its type to a concrete subclass and calls
 * that subclass's ReadSection, or follows the chain of next offsets to find the first section of a
 * wanted type. Writers create an empty section with MakeWithoutDimensions, write the body, then
 * call a WriteFinalize method, which derives size and next offset from the body length and writes
 * the descriptor at sectionStart.
 */
package imageFiles.ewf.sections

import common.EncodeAscii
import common.extensions.FillZeros
import common.extensions.ToByteBuffer
import common.extensions.ToLittleEndian
import common.extensions.getString
import imageFiles.ewf.data.AllocateReadWithChecksum
import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.l01.sections.EWFLtreeSection
import imageFiles.ewf.l01.sections.EWFUnimplementedSection
import java.nio.ByteBuffer

/**
 * sectionStart, nextOffset and size are mutable because writers only know them after the body
 * length is known.
 */
abstract class EWFSection(
    val type: SectionType,
    var sectionStart: Long,
    /// In-file offset
    var nextOffset: Long,
    /** Size of the descriptor and the contained data together */
    open var size: Long
) {
    /**
     * The body begins right after the descriptor, so a section starting at 13 has its body at 89.
     */
    protected val bodyOffset
        get() = sectionStart + SECTION_DESCRIPTOR_SIZE
    /**
     * Narrowing to Int can truncate, so ReadBody checks the range before using this value.
     */
    protected val bodySize
        get() = (this.size - SECTION_DESCRIPTOR_SIZE).toInt()

    /**
     * Start is the offset the descriptor was read from, not a value stored in the file.
     */
    private data class EWFSectionDescriptor(
        val Type: SectionType,
        val Start: Long,
        val NextOffset: Long,
        val Size: Long
    )

    companion object {
        // Every descriptor has this on-disk length, so it is also the smallest valid section size.
        const val SECTION_DESCRIPTOR_SIZE = 76

        // The buffer is zero-filled so unused bytes are written as zeros, and little-endian so
        // multibyte values put into it use that order.
        fun AllocateZeros(n: Int): ByteBuffer =
            ByteBuffer.allocateDirect(n)
                .FillZeros()
                .ToLittleEndian()

        // NUL padding is trimmed from the 16-byte type name before the lookup, and the next offset
        // and size are read as longs right after it.
        private fun readSectionDescriptor(io: ITransformingChannel, offset: Long): EWFSectionDescriptor {
            val descriptor = io.AllocateReadWithChecksum(SECTION_DESCRIPTOR_SIZE, offset)
            val typeString = descriptor.getString(16)
            val type = SectionType.fromString(typeString.trimEnd('\u0000'))
            val nextOffset = descriptor.getLong()
            val size = descriptor.getLong()

            return EWFSectionDescriptor(type, offset, nextOffset, size)
        }

        // The walk stops on a match, a Done section, an offset past the channel end, or a next
        // offset that does not move forward. A section at 500 pointing to 0 or to 500 ends the
        // loop rather than cycling, and null is returned when nothing matches.
        fun FindFirstSection(io: ITransformingChannel, startAt: Long, type: SectionType): EWFSection? {
            var offset = startAt
            while (offset < io.Size()) {
                val descriptor = readSectionDescriptor(io, offset)
                if (descriptor.Type == type)
                    return MakeReadSection(io, descriptor)
                if (descriptor.Type == SectionType.Done)
                    break
                if (descriptor.NextOffset <= offset)
                    break
                offset = descriptor.NextOffset
            }
            return null
        }

        private fun MakeReadSection(
            io: ITransformingChannel,
            descriptor: EWFSectionDescriptor
        ): EWFSection {
            // This when has no else branch, so every SectionType must map to a class. Map and
            // Ltypes get a placeholder section type.
            val section = when (descriptor.Type) {
                SectionType.Header -> EWFHeaderSection(false, descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Header2 -> EWFHeaderSection(true, descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Volume -> EWFVolumeDataSection.EWFVolumeSection(descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Sectors -> EWFSectorsSection(descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Table -> EWFTableSection(false, descriptor.Start, descriptor.NextOffset, descriptor.Size, io.eWFTableDataManager)
                SectionType.Table2 -> EWFTableSection(true, descriptor.Start, descriptor.NextOffset, descriptor.Size, io.eWFTableDataManager)
                SectionType.Data -> EWFVolumeDataSection.EWFDataSection(descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Error2 -> EWFError2Section(descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Digest -> EWFDigestSection(descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Hash -> EWFHashSection(descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Ltree -> EWFLtreeSection(descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Done -> EWFDoneSection(descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Next -> EWFNextSection(descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Map -> EWFUnimplementedSection(descriptor.Type, descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.Ltypes -> EWFUnimplementedSection(descriptor.Type, descriptor.Start, descriptor.NextOffset, descriptor.Size)
                SectionType.CorruptedSectors -> EWFCorruptedSectorsSection(descriptor.Start, descriptor.NextOffset, descriptor.Size)
            }
            // The body is read straight away, so callers always receive a populated section.
            section.ReadSection(io)
            return section
        }

        // The section is read at a known offset, whatever its type.
        fun ParseMake(io: ITransformingChannel, offset: Long): EWFSection {
            val descriptor = readSectionDescriptor(io, offset)
            return MakeReadSection(io, descriptor)
        }

        // The new section has a size and next offset of zero until it is finalized, except
        // Sectors, which starts at the descriptor size with an empty body. is2 only affects header
        // sections, and tables must be built through their own factory.
        inline fun <reified T: EWFSection> MakeWithoutDimensions(is2: Boolean = false, sectionStart: Long = 0): T {
            val section =
                when (T::class) {
                    EWFHeaderSection::class -> EWFHeaderSection(is2, sectionStart, 0, 0)
                    EWFVolumeDataSection.EWFVolumeSection::class -> EWFVolumeDataSection.EWFVolumeSection(sectionStart, 0, 0)
                    EWFSectorsSection::class -> EWFSectorsSection(sectionStart, 0, SECTION_DESCRIPTOR_SIZE.toLong())
                    EWFVolumeDataSection.EWFDataSection::class -> EWFVolumeDataSection.EWFDataSection(sectionStart, 0, 0)
                    EWFError2Section::class -> EWFError2Section(sectionStart, 0, 0)
                    EWFDigestSection::class -> EWFDigestSection(sectionStart, 0, 0)
                    EWFHashSection::class -> EWFHashSection(sectionStart, 0, 0)
                    EWFDoneSection::class -> EWFDoneSection(sectionStart, 0, 0)
                    EWFNextSection::class -> EWFNextSection(sectionStart, 0, 0)
                    EWFLtreeSection::class -> EWFLtreeSection(sectionStart, 0, 0)
                    EWFTableSection::class -> throw IllegalArgumentException("Use EWFTableSection.MakeWithoutDimensions to create table")
                    else -> throw IllegalArgumentException("Unknown type parameter T: ${T::class.qualifiedName}")
                }
            @Suppress("UNCHECKED_CAST")
            return section as T
        }
    }


    /**
     * The size counts the descriptor, and the next section follows immediately. For example, a
     * section at 13 with 100 body bytes gets size 176 and next offset 189.
     */
    private fun adjustSize(writtenLength: Long) {
        this.size = (writtenLength + SECTION_DESCRIPTOR_SIZE)
        this.nextOffset = this.sectionStart + this.size
    }

    private fun writeSectionDescriptor(io: ITransformingChannel) {
        // clear() rewinds the zeroed 16-byte field, so all 16 bytes, including the trailing zeros,
        // are copied. A name longer than 16 bytes would overflow the put.
        val headerStr = AllocateZeros(16).put(this.type.toString().EncodeAscii()).clear() as ByteBuffer
        val nextBytes = this.nextOffset.ToByteBuffer().clear() as ByteBuffer
        val sizeBytes = this.size.ToByteBuffer().clear() as ByteBuffer
        val padding = AllocateZeros(40)

        // Create section by joining all headerParts together
        val bufferSection = ByteBuffer.allocateDirect(
            headerStr.remaining() + nextBytes.remaining() + sizeBytes.remaining() + padding.remaining()
        ).ToLittleEndian()
            .put(headerStr)
            .put(nextBytes)
            .put(sizeBytes)
            .put(padding)

        // The position goes back to 0 so WriteWithChecksum sees every byte that was just put.
        bufferSection.clear() // reset for reading

        io.WriteWithChecksum(bufferSection, this.sectionStart)
    }

    /**
     * Use this when the next section follows directly after this section's body.
     */
    protected fun WriteFinalizeSectionDescriptor(io: ITransformingChannel, writtenLength: Long) {
        this.adjustSize(writtenLength)
        this.writeSectionDescriptor(io)
    }

    /**
     * The size is set as if the body were empty, and then the computed next offset is replaced
     * with the caller's value.
     */
    protected fun WriteFinalizeSectionDescriptorWithNextOffset(io: ITransformingChannel, nextOffset: Long) {
        this.adjustSize(0) // just ensure that size will be set to something valid
        this.nextOffset = nextOffset
        this.writeSectionDescriptor(io)
    }

    /**
     * The checks run before the Int narrowing. A size below the descriptor size, a body over
     * Int.MAX_VALUE, or a body past the channel end throws IllegalArgumentException.
     */
    protected open fun ReadBody(io: ITransformingChannel): ByteBuffer {
        val bodyLength = this.size - SECTION_DESCRIPTOR_SIZE
        if (bodyLength < 0 || bodyLength > Int.MAX_VALUE || this.bodyOffset < 0 || this.bodyOffset + bodyLength > io.Size())
            throw IllegalArgumentException("Invalid section size ${this.size} at offset ${this.sectionStart}")
        return io.AllocateReadWithChecksum(this.bodySize, this.bodyOffset)
    }

    /**
     * MakeReadSection calls this on each new section once it has been constructed from its
     * descriptor.
     */
    internal abstract fun ReadSection(io: ITransformingChannel)

    internal abstract fun WriteSection(io: ITransformingChannel)
}
