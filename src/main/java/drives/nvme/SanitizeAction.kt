/*
 * Sanitize actions paired with their byte codes.
 */
package drives.nvme

enum class SanitizeAction(val Flag: Byte) {
	BlockErase(2),
	CryptoErase(4),
	Overwrite(3);

	companion object {
		/**
		 * The inverse of Flag; any other byte, such as 0 or 1, throws IllegalArgumentException.
		 */
		fun FromFlag(flag: Byte): SanitizeAction
		{
			return when (flag) {
				2.toByte() -> BlockErase
				3.toByte() -> Overwrite
				4.toByte() -> CryptoErase
				else -> throw IllegalArgumentException()
			}
		}
	}
}
