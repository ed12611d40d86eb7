package common

// Formats a byte as two lowercase hex digits
internal object HexByteFormatter : (Byte) -> CharSequence {
	/**
	 * Negative bytes still give two digits, e.g. -1 formats as ff.
	 */
	override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
