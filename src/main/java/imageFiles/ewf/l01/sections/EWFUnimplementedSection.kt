/*
 * Covers a section type whose body is neither parsed nor written; only the descriptor values
 * passed to EWFSection describe it.
 */
package imageFiles.ewf.l01.sections

import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.sections.EWFSection
import imageFiles.ewf.sections.SectionType

class EWFUnimplementedSection(type: SectionType, start: Long, nextOffset: Long, size: Long):
    EWFSection(type, start, nextOffset, size) {

    override fun ReadSection(io: ITransformingChannel) {

    }

    override fun WriteSection(io: ITransformingChannel) {

    }
}
