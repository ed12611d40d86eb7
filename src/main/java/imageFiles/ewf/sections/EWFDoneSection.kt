/*
 * Defines a section with no body; writing it only finalizes its descriptor, using the section's
 * own start as the next offset.
 */
package imageFiles.ewf.sections

import imageFiles.ewf.data.ITransformingChannel

class EWFDoneSection(start: Long, nextOffset: Long, size: Long) : EWFSection(SectionType.Done, start, nextOffset, size) {

    override fun ReadSection(io: ITransformingChannel) {
        // the done section has no body to read
    }

    override fun WriteSection(io: ITransformingChannel): Unit = WriteFinalizeSectionDescriptorWithNextOffset(io, sectionStart)
}
