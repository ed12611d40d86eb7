/*
 * Describes the E01 and L01 image kinds: signature, media type, flags and bytes per sector. It
 * also builds segment file extensions from a 0-based segment index.
 */
package imageFiles.ewf.enums

enum class EWFType(private val extensionFirstLetter: Char,
                   val signature: String,
                   val mediaType: EWFMediaType,
                   val mediaFlags: EWFMediaFlags,
                   val bytesPerSectorInVolumeDataSection: Int) {
    E01('E', "EVF", EWFMediaType.Fixed, EWFMediaFlags.Physical, 512),
    L01('L', "LVF", EWFMediaType.Logical, EWFMediaFlags.Logical, 4096);

    fun GenerateExtension(segmentIndex: Int): String {
        val segmentIndex1based = segmentIndex + 1
        val first = extensionFirstLetter
        return when(segmentIndex1based) {
            in 1 until 100 ->
                "${first}${segmentIndex1based.toString().padStart(2, '0')}"
            in 100 until 14970 + 2 -> {
                // From 100 on, two letters are used. For example, 100 gives "EAA", and 127 gives
                // 27: second 1 → 'B', third 1 → 'B', so "EBB".
                val secondAndThird = segmentIndex1based - 100

                val secondInt = secondAndThird % 26
                val secondChr = 65 + secondInt
                val thirdInt = (secondAndThird / 26) % 26
                val thirdChr = 65 + thirdInt
                // The first letter moves on once every 676. For example, 776 gives 676 → "FAA".
                val first = first + ((secondAndThird / 26) / 26)
                "${first}${thirdChr.toChar()}${secondChr.toChar()}"
            }
            else ->
                throw UnsupportedOperationException("GenerateFileSegmentName: Segment index > 14970")
        }
    }
    companion object {
        /**
         * Only the exact strings "E01" and "L01" are accepted.
         */
        fun FromExtension(extension: String): EWFType = when(extension) {
            "E01" ->
                E01
            "L01" ->
                L01
            else ->
                throw IllegalArgumentException("Cannot create EWFType for extension ${extension}")
        }
    }
}
