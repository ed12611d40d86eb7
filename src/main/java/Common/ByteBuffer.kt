/*
 * Kotlin extensions on java.nio.ByteBuffer for reading and writing unsigned values, arrays, UUIDs
 * and strings, for slicing, filling and copying, and for extracting bit fields. Relative readers
 * and writers advance the position. Helpers named Fill, StringDump, Copy and the ranged slice save
 * and restore the position, and often the limit, around their work. The bit-field readers use
 * absolute indexes, so they leave the position alone. BitRangeInULong builds its result from
 * several BitRangeInUByte calls.
 */
package common

import common.extensions.BitRange
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CharsetDecoder
import java.util.Random
import java.util.UUID

fun ByteBuffer.charArray(size: Int = remaining()) = String(byteArray(size), Charsets.US_ASCII).toCharArray()
/**
 * A bulk get advances the position by nFirst and throws BufferUnderflowException if fewer bytes
 * remain.
 */
fun ByteBuffer.byteArray(nFirst: Int = remaining()) = ByteArray(nFirst).also { get(it) } //TODO same as StringDump
fun ByteBuffer.uByteArray(size: Int = remaining()) = UByteArray(size) { getUByte() }
/**
 * The default size drops trailing bytes that cannot fill an element: with 7 bytes remaining,
 * intArray reads one Int and leaves 3 bytes unread.
 */
fun ByteBuffer.shortArray(size: Int = remaining() / Short.SIZE_BYTES) = ShortArray(size) { getShort() }
fun ByteBuffer.uShortArray(size: Int = remaining() / UShort.SIZE_BYTES) = UShortArray(size) { getUShort() }
fun ByteBuffer.intArray(size: Int = remaining() / Int.SIZE_BYTES) = IntArray(size) { getInt() }
fun ByteBuffer.uIntArray(size: Int = remaining() / UInt.SIZE_BYTES) = UIntArray(size) { getUInt() }
fun ByteBuffer.longArray(size: Int = remaining() / Long.SIZE_BYTES) = LongArray(size) { getLong() }
fun ByteBuffer.uLongArray(size: Int = remaining() / ULong.SIZE_BYTES) = ULongArray(size) { getULong() }

/**
 * The unsigned value is reinterpreted bit for bit, so UByte 200 is stored as the byte -56.
 */
fun ByteBuffer.putUByte(uByte: UByte): ByteBuffer = put(uByte.toByte())
fun ByteBuffer.putUShort(uShort: UShort): ByteBuffer = putShort(uShort.toShort())
fun ByteBuffer.putUInt(uInt: UInt): ByteBuffer = putInt(uInt.toInt())
fun ByteBuffer.putULong(uLong: ULong): ByteBuffer = putLong(uLong.toLong())

fun ByteBuffer.getByte() = get()

fun ByteBuffer.getUByte() = getByte().toUByte()

fun ByteBuffer.getUShort() = getShort().toUShort()

fun ByteBuffer.getUInt() = getInt().toUInt()

fun ByteBuffer.getULong() = getLong().toULong()

/**
 * Absolute reads at index do not move the position.
 */
fun ByteBuffer.uByte(index: Int) =  get(index).toUByte()

fun ByteBuffer.uShort(index: Int) = getShort(index).toUShort()

fun ByteBuffer.uInt(index: Int) = getInt(index).toUInt()

fun ByteBuffer.uLong(index: Int) = getLong(index).toULong()

/**
 * Consumes 16 bytes from the current position.
 */
fun ByteBuffer.getUUID() = UUIDFromGuidBytes(byteArray(16))

/**
 * The result shares content with this buffer and keeps its byte order. Afterwards the position
 * sits just past the sub-buffer and the limit is set to capacity, whatever it was before. offset +
 * length must not exceed capacity.
 */
fun ByteBuffer.getSubBuffer(offset: Int = position(), length: Int): ByteBuffer
{
    position(offset)
    limit(offset + length)
    val result = slice().order(order())
    position(offset + length)
    limit(capacity())
    return result
}

/**
 * The limit is narrowed so that decoding stops after len bytes. For example, with position 4 and
 * len 10, the limit becomes 14, decoding leaves the position at 14, and then the old limit comes
 * back.
 */
fun ByteBuffer.getString(len: Int = (limit() - position())): String
{
    //TODO check for limits
    val lim = limit()
    limit(position() + len)
    val res = DecodeAscii()
    limit(lim)
    return res
}
/**
 * position(Int) may be declared to return Buffer, so the cast hands callers a ByteBuffer.
 */
fun ByteBuffer.skip(bytes: Int) = position(position() + bytes) as ByteBuffer
fun ByteBuffer.ToLittleEndian(): ByteBuffer = order(ByteOrder.LITTLE_ENDIAN)
fun ByteBuffer.IsLittleEndian() = order() == ByteOrder.LITTLE_ENDIAN

/**
 * Returns this same buffer when it already spans all of its capacity. Otherwise it returns a view
 * of position..limit with the same order. Both share content.
 */
fun ByteBuffer.smartSlice(): ByteBuffer {
    return if(limit() == capacity() && position() == 0) this
    else slice().order(order())
}

/**
 * Prints nFirst bytes as signed decimals, leaving position and limit unchanged: bytes 1 and 0xFF
 * give "1,-1".
 */
fun ByteBuffer.StringDump(nFirst: Int = remaining(), separator: CharSequence = ","): String {
    val pos = position()
    val lim = limit()
    limit(position() + nFirst)
    val array = ByteArray(nFirst)
    get(array)
    position(pos)
    limit(lim)
    return array.joinToString(separator)
}

/**
 * Zeroes the indexes from position up to n, then restores the position. For example, position 2
 * and n 5 zero indexes 2, 3 and 4. If n is below the position, nothing is written.
 */
fun ByteBuffer.FillZeros(n: Int = limit()): ByteBuffer {
    require(n <= limit())
    val pos = position()
    for (i in pos until n) {
        put(0)
    }
    position(pos)
    return this
}

fun ByteBuffer.FillRandom(random: Random = Random()): ByteBuffer {
    val pos = position()
    val bytes = ByteArray(remaining())
    random.nextBytes(bytes)
    put(bytes)
    position(pos)
    return this
}

/**
 * Repeats the pattern from position to limit and cuts the last copy short. With 10 bytes and a
 * 4-byte pattern, the writes are 4, 4 and 2 bytes. The pattern must be non-empty, because step
 * rejects 0.
 */
fun ByteBuffer.Fill(bytes: ByteArray): ByteBuffer {
    val pos = position()
    for (i in pos until limit() step bytes.size) {
        put(bytes, 0, minOf(bytes.size, limit() - i))
    }
    position(pos)
    return this
}

fun ByteBuffer.Fill(b: Byte): ByteBuffer {
    val pos = position()
    for (i in pos until limit()) {
        put(b)
    }
    position(pos)
    return this
}

/**
 * Tiles srcBuffer's full capacity, clearing it before each pass. On the last pass its limit is cut
 * to the space left. srcBuffer's position and limit are changed as a result.
 */
fun ByteBuffer.Fill(srcBuffer: ByteBuffer): ByteBuffer {
    val pos = position()

    for (i in pos until limit() step srcBuffer.capacity()) {
        srcBuffer.clear()
        if(remaining() < srcBuffer.capacity()) {
            srcBuffer.limit(remaining())
        }
        put(srcBuffer)
    }

    position(pos)
    return this
}

/**
 * Absolute fill of startOffset until endOffset. The range must also lie within the current limit,
 * or position() or put() throws. Afterwards clear() leaves position 0 and the limit at capacity,
 * so earlier position and limit are lost.
 */
fun ByteBuffer.Fill(startOffset: Int, endOffset: Int, value: Byte): ByteBuffer {
    if(startOffset < capacity() && endOffset <= capacity() && startOffset < endOffset) {
        position(startOffset)
        while (position() < endOffset) {
            put(value)
        }
        clear()
    }
    return this
}

/**
 * Copies position..limit into a new direct buffer that is rewound to 0. Its order is the default
 * big-endian, not this buffer's order. This buffer's position is restored.
 */
fun ByteBuffer.Copy(): ByteBuffer {
    val pos = position()
    val newBuffer = ByteBuffer.allocateDirect(remaining())
    newBuffer.put(this)
    newBuffer.clear()
    position(pos)
    return newBuffer
}

/**
 * Checks with absolute reads, so an empty range counts as all zeros.
 */
val ByteBuffer.IsZeroBuffer: Boolean get() = (position() until limit()).all { get(it) == 0.toByte() }


public fun Buffer.slice(): ByteBuffer = (this as ByteBuffer).slice()

/**
 * The end is inclusive, so slice(2, 5) gives the 4 bytes at 2..5. clear() before each
 * repositioning makes any position valid against the limit; it also discards the mark.
 */
public fun ByteBuffer.slice(startPosition: Int, endPositionInclusive: Int): ByteBuffer {
    val curPosition = position()
    val curLimit = limit()
    val result = clear().position(startPosition).limit(endPositionInclusive + 1).slice().order(order())
    clear().position(curPosition).limit(curLimit)
    return result
}

/**
 * The buffer wraps the vararg array itself, with no copy.
 */
fun byteBufferOf(vararg elements: Byte): ByteBuffer {
    return ByteBuffer.wrap(elements)
}

fun byteBufferOf(vararg elements: UByte): ByteBuffer {
    return ByteBuffer.wrap(elements.map{ it.toByte() }.toByteArray())
}

/// func printer impls ----------------------------------------------------------------------------------------------------------------
fun ByteBuffer.Decode(decoder: CharsetDecoder): String {
    // A CharsetDecoder is not safe for concurrent use, so each shared decoder is locked. Decoding
    // consumes all remaining bytes.
    synchronized(decoder) {
        return decoder.decode(this).toString()
    }
}

/**
 * The decoder table is indexed by enum ordinal, so its order must match the enum constants.
 */
fun ByteBuffer.Decode(c: AtolaCharset) = Decode(AtolaCharset.Decoders[c.ordinal])
fun String.EncodeAscii(): ByteBuffer = Encode(AtolaCharset.Encoders[AtolaCharset.ASCII.ordinal])
/**
 * Each two hex characters form one byte, high nibble first: "0aff" gives 10 and -1. The length
 * must be even, or this[i + 1] is out of range.
 */
fun String.EncodeHex(): ByteArray {
    val data = ByteArray(length / 2)
    for (i in 0 until length step 2) {
        data[i / 2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)).toByte()
    }
    return data
}

fun ByteArray.DecodeHex(separator: String = "") = joinToString(separator) { it.toPrintable(inBase = 16) }
/**
 * Consumes every remaining byte.
 */
fun ByteBuffer.DecodeHex(separator: String = "") : String = ByteArray(remaining()).also { get(it) }.DecodeHex(separator)
fun ByteBuffer.DecodeAscii(): String = Decode(AtolaCharset.Decoders[AtolaCharset.ASCII.ordinal])

/// bit field funcs -------------------------------------------------------------------------------------------------------------------
private fun CheckStartAndCount(size: Int, start: Int, count: Int, limit: Int): Int {
    // Requires count <= size and (start + count) / size <= limit. For example, size 8, start 10
    // and count 4 give 14 / 8 = 1. Returns size.
    require(((start + count) / size) <= limit)
    require(count <= size)
    return size
}

fun ByteBuffer.BitRangeInUByte(start: Int, count: Int): UByte {
    val size = CheckStartAndCount(8,start,count,limit())

    /// store and restore original endianness of the byte buffer to not alter it by reading a sub-byte range
    val order = order()
    order(ByteOrder.BIG_ENDIAN)
    val (byteIndex, firstBitInByte, bitsInByte, bitsOutOfByte) =
        ByteInfoInByteBuffer.Create(start,count)
    // When the range runs into the next byte, the bits from the first byte are shifted left by
    // bitsOutOfByte to make room for the bits taken from the second.
    val result = if (bitsOutOfByte.toInt() > 0) {
        val firstByte = this.extractRange(size,byteIndex,firstBitInByte,bitsInByte)
        val secondByte = this.extractRange(size,byteIndex + 1, 0, bitsOutOfByte)
        (((firstByte.toInt() shl bitsOutOfByte) or (secondByte.toInt()))).toUByte()
    }
    else {
        this.extractRange(size,byteIndex,firstBitInByte,bitsInByte)
    }

    order(order)
    return result
}

/**
 * Splits the range into bits from its first byte, whole bytes and leftover bits, and reads each
 * piece as a UByte. If 4 bits come from the first byte of a 12-bit field, one whole byte follows,
 * no bits are left over, and the first part is shifted left by 8.
 */
fun ByteBuffer.BitRangeInULong(start: Int, count: Int): ULong {
    CheckStartAndCount(64, start,count,limit())

    val b = 8

    val (firstByteIndex, firstBitInFirstByte, bitsInFirstByte) = ByteInfoInByteBuffer.Create(start,count)
    // firstByteIndex * 8 + firstBitInFirstByte rebuilds the absolute starting bit.
    val firstByte = this.BitRangeInUByte(firstByteIndex * b + firstBitInFirstByte, bitsInFirstByte)

    val wholeBytesCount = (count - bitsInFirstByte.toInt()) / b
    val bitsInWholeBytes = wholeBytesCount * b
    val wholeBytes = (0 until wholeBytesCount).map { this.BitRangeInUByte((firstByteIndex + 1) * b + (it * b), b) }

    val bitsInLastByte = count - bitsInFirstByte.toInt() - bitsInWholeBytes
    val lastByte = if(bitsInLastByte > 0) {
        val lastByteIndex = firstByteIndex + wholeBytesCount + 1
        BitRangeInUByte(lastByteIndex * b, bitsInLastByte)

    } else {
        0.toUByte()
    }

    val firstBytePositioned = firstByte.shiftToULong(wholeBytesCount * b + bitsInLastByte)
    // The list is reversed so that the last whole byte gets shift 0. Two bytes A and B become A
    // shl 8 or B, then the result moves up by bitsInLastByte.
    val wholeBytesPositioned = wholeBytes.reversed().withIndex().fold(0.toULong()) { accumulator, next ->
        accumulator or next.value.shiftToULong(next.index * b)
    } shl bitsInLastByte
    val lastBytePositioned = lastByte.toULong()

    return firstBytePositioned or wholeBytesPositioned or lastBytePositioned
}


/// other -------------------------------------------------------------------------------------------------------------------
fun ByteBuffer.PutUUIDInMixedEndian(uuid: UUID): ByteBuffer {
    val order = order()
    order(ByteOrder.LITTLE_ENDIAN)
    putInt((uuid.mostSignificantBits shr 32).toInt())
    // shr 16 and toShort keep bits 16..31.
    putShort((uuid.mostSignificantBits shr 16).toInt().toShort())
    putShort((uuid.mostSignificantBits).toInt().toShort())

    order(ByteOrder.BIG_ENDIAN)
    putLong(uuid.leastSignificantBits)
    order(order)

    return this
}

private fun ByteBuffer.extractRange(size: Int,index: Int,start: Int,count: Int): UByte {
    val value = uByte(index)
    // Turns the range into the offset passed to BitRange: start 1 with count 3 in a byte gives 8 -
    // 4 = 4.
    val byteBitRangeStart = size - (start + count)
    return value.BitRange(byteBitRangeStart,count)
}

/**
 * The value is widened before the shift, so shifts up to 56 keep every bit.
 */
private fun UByte.shiftToULong(bitCount: Int) = this.toULong() shl bitCount
