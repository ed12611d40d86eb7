package imageFiles.ewf.l01.sections.categories.fileEntries

/**
 * Describes an extent by it's offset and size.
 */
data class BinaryExtent(val offset: Long, val size: Long)

/**
 * Checks if this extent is continued by another extent, means the end of this extent and the start of the other are the same offset.
 */
fun BinaryExtent.IsContinuedBy(next : BinaryExtent) = offset + size == next.offset
