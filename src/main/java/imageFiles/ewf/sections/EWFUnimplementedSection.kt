/*
 * Keeps only the type, position and size of a section; its body is neither parsed nor written, not
 * even its descriptor.
 */
package imageFiles.ewf.sections

import imageFiles.ewf.data.ITransformingChannel

class EWFUnimplementedSection(type: SectionType, start: Long, nextOffset: Long, size: Long) :
    EWFSection(type, start, nextOffset, size)
{
    override fun ReadSection(io: ITransformingChannel)
    {   // no-op
    }

    override fun WriteSection(io: ITransformingChannel)
    {   // no-op
    }
}
