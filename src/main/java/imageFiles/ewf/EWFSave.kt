package imageFiles.ewf

/**
 * Only SegmentNumber is mutable; data-class equality compares the arrays by reference.
 */
internal data class EWFSave(
    val ChunksOffsets: IntArray,
    var SegmentNumber: Int,
    /**
     * [Portion] Offset
     */
    val PortionStart: Long,
    /**
     * [Portion] Size
     */
    val PortionSize: Long,
    val LastChunkCache: ByteArray,
)
