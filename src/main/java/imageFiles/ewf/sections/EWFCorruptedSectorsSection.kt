/*
 * Declares a section of type CorruptedSectors, passing its start, next-section offset and size
 * unchanged to EWFSection.
 */
package imageFiles.ewf.sections

import imageFiles.ewf.data.ITransformingChannel

class EWFCorruptedSectorsSection(start: Long, nextOffset: Long, size: Long):
        EWFSection(SectionType.CorruptedSectors, start, nextOffset, size)
{
    override fun ReadSection(io: ITransformingChannel) {
        TODO("Not yet implemented")
    }

    override fun WriteSection(io: ITransformingChannel) {
        TODO("Not yet implemented")
    }
}
