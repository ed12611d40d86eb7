package imageFiles.ewf.l01.sections.categories.fileEntries

/**
 * Describes an extent by it's offset and size.
 */
data class BinaryExtent(val offset: Long, val size: Long)
