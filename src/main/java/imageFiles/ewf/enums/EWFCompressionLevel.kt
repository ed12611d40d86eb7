/*
 * Pairs each stored level byte with a zlib level; get throws NoSuchElementException for unknown
 * bytes.
 */
package imageFiles.ewf.enums

enum class EWFCompressionLevel(val Value: Byte, val zlibCompressionLevel:ZlibCompressionLevel) {
    NO_COMPRESSION(0x00, ZlibCompressionLevel.Z_NO_COMPRESSION),
    GOOD_COMPRESSION(0x01, ZlibCompressionLevel.Z_BEST_SPEED),
    BEST_COMPRESSION(0x02, ZlibCompressionLevel.Z_BEST_COMPRESSION);

    companion object {
        operator fun get(value: Byte): EWFCompressionLevel = values().first { it.Value == value }
    }
}
