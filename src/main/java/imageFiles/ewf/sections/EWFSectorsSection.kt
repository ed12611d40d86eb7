/*
 * Models a sectors section whose body is raw chunk data after a 76-byte header; its size is always
 * derived as 76 plus the length written so far. That length grows as chunks are placed, and
 * writing finalizes only the descriptor with it.
 */
package imageFiles.ewf.sections

import imageFiles.ewf.data.ITransformingChannel

class EWFSectorsSection(
    sectionStart: Long,
    nextOffset: Long,
    size: Long
) :
    EWFSection(SectionType.Sectors, sectionStart, nextOffset, size)
{
    init
    {
        require(size >= 76)
    }


    var writtenLength: Long = if (size > 0) size - 76 else 0

val mediaDataStartOffset: Long = this.sectionStart + 76

    override var size: Long = size
        get() = 76 + writtenLength
        set(value)
        {   require(value >= 76)
            writtenLength = value - 76
            field = value   }

    /**
     * Grows the written length to the end of the furthest chunk; e.g. start 1000 puts media data
     * at 1076, a 50-byte chunk at 1176 gives 150 and size 226. Chunks ending earlier, or of zero
     * length, change nothing.
     */
    fun AdjustWrittenLength(chunkDataOffset: Long, chunkWrittenLength: Long)
    {   if (chunkWrittenLength > 0  &&  chunkDataOffset - mediaDataStartOffset + chunkWrittenLength > writtenLength)
        {   writtenLength = chunkDataOffset - mediaDataStartOffset + chunkWrittenLength
            size = 76 + writtenLength   }  }

    public override fun ReadSection(io: ITransformingChannel)
    {   // Noop
    }

    public override fun WriteSection(io: ITransformingChannel)
    {   WriteFinalizeSectionDescriptor(io, writtenLength)   }
}
