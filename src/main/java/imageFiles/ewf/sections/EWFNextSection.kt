package imageFiles.ewf.sections

import imageFiles.ewf.data.ITransformingChannel

/**
 * Key point: no data nor sections after this one
 */

class EWFNextSection(
        start: Long,
        nextOffset: Long,
        size: Long
)
    : EWFSection(SectionType.Next, start, nextOffset, size) {

    override fun ReadSection(io: ITransformingChannel) {}

    override fun WriteSection(io: ITransformingChannel) {
        // The next offset points back to this section's own start, ending the chain.
        WriteFinalizeSectionDescriptorWithNextOffset(io, sectionStart)
    }
}
