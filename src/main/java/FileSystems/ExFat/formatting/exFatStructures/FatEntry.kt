/*
 * Models FAT contents as one-shot UInt iterators: a reserved entry yields one value, and a range
 * yields a cluster chain ending in 0xFFFFFFFF; __HasNext clears after the last value.
 */
package fileSystems.exFat.formatting.exFatStructures

internal sealed class FatEntry
    : Iterator<UInt> {
    protected var __HasNext = true

    final override fun hasNext() = __HasNext

    class ReservedEntry(private val __Value: UInt) : FatEntry() {
        override fun next(): UInt {
            __HasNext = false
            return __Value
        }
    }

    /**
     * allocated cluster numbers must go in row
     */
    class OccupiedEntryRange(private val __StartClusterNumber: UInt, private val __ClusterCount: UInt) : FatEntry() {
        private companion object {
            const val END_OF_FILE = -1
        }

        private var __Next = __StartClusterNumber
        /**
         * Postfix increment returns the old value, so start 3 and count 3 yield 3, then 4, then
         * end-of-file.
         */
        override fun next() =
            if (__Next == __StartClusterNumber + __ClusterCount - 1u) {
                __HasNext = false
                END_OF_FILE.toUInt()
            } else {
                __Next++
            }
    }
}
