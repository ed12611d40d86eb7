/*
 * Record of chunk offsets, segment number, portion bounds and last-chunk bytes. The generated
 * equals compares the arrays by reference.
 */
package imageFiles.ewf

data class EWFSave(
    val chunksOffsets: IntArray,
    var segmentNumber: Int,
    /**
     * [Portion] Offset
     */
    val portionStart: Long,
    /**
     * [Portion] Size
     */
    val portionSize: Long,
    val LastChunkCache: ByteArray,
)
