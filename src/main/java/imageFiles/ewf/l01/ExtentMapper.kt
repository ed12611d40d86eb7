/*
 * Maps a logical byte offset onto extents laid end to end, and appends extents, merging one into
 * the last when IsContinuedBy says it follows on; total size is the sum of all extent sizes.
 */
package imageFiles.ewf.l01

import imageFiles.ewf.l01.sections.categories.fileEntries.BinaryExtent
import imageFiles.ewf.l01.sections.categories.fileEntries.IsContinuedBy

class ExtentMapper(extents: List<BinaryExtent>) {
    private val _extents = extents.toMutableList()

    /**
     * Example: with extents of sizes 10 and 5, offset 12 lands in the second at 2; offsets of 15
     * or more give null and 0.
     */
    fun GetExtent(offset: Long): Pair<BinaryExtent?, Long> {
        var extentLogicalStart = 0L
        _extents.forEach {
            val extentLogicalEnd = extentLogicalStart + it.size
            if (offset >= extentLogicalStart && offset < extentLogicalEnd) {
                return Pair(it, offset - extentLogicalStart)
            }
            extentLogicalStart += it.size
        }
        return Pair(null, 0L)
    }

    val extents: List<BinaryExtent>
        get() = _extents

    // Merges the new extent into the last one when it directly continues it.
    fun AppendExtent(extent: BinaryExtent) {
        val last = _extents.lastOrNull()
        val extToAdd = if (last != null && last.IsContinuedBy(extent)) {
            _extents.removeLast()
            BinaryExtent(last.offset, last.size + extent.size)
        } else {
            extent
        }
        _extents.add(extToAdd)
    }

    val size: Long
        get() = _extents.sumOf { it.size }
}
