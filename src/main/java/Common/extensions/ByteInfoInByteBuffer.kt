/*
 * Locates a bit run's starting byte and splits its bits between that byte and later ones.
 */
package common.extensions

data class ByteInfoInByteBuffer(
    val IndexOfByteInByteBuffer: Int,
    val FirstBitInByte: Int,
    val BitsInByte: Int,
    val BitsOutOfByte: Int
) {

    companion object {

        fun Create(start: Int, count: Int): ByteInfoInByteBuffer {
            // E.g. start 13, count 5: byte 1, bit 5, 3 in, 2 out.
            val possibleWithoutNextByte = 8 - start % 8
            val bitsInByte = possibleWithoutNextByte.coerceAtMost(count)
            return ByteInfoInByteBuffer(
                start / 8,
                start % 8,
                bitsInByte,
                count - bitsInByte,
            )
        }

    }

}
