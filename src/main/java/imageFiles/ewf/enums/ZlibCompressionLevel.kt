/*
 * Zlib compression levels with their byte values; the default is -1.
 */
package imageFiles.ewf.enums

enum class ZlibCompressionLevel(val value: Byte) {
	Z_NO_COMPRESSION(0),
	Z_BEST_COMPRESSION(9),
	Z_BEST_SPEED(2),
	Z_DEFAULT_COMPRESSION(-1)
}
