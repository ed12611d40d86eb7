/*
 * Splits a bit range into its starting byte, the bit offset within that byte, and the bits inside
 * versus past that byte.
 */
package common

import kotlin.ranges.coerceAtMost

internal data class ByteInfoInByteBuffer(val IndexOfByteInByteBuffer: Int, val FirstBitInByte: Int, val BitsInByte: Int, val BitsOutOfByte: Int) {
    companion object {
        fun Create(start: Int, count: Int): ByteInfoInByteBuffer {
            val index = start / 8
            val firstBit = start % 8
            // For example, start 13 and count 10 give byte 1, bit 5, 3 bits in the byte and 7 bits
            // out.
            val bitsInByte = (8 - firstBit).coerceAtMost(count)

            val bitsOutOfByte = count - bitsInByte

            return ByteInfoInByteBuffer(index, firstBit, bitsInByte, bitsOutOfByte)
        }
    }
}
