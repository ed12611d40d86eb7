/*
 * Extension helpers over java.nio.ByteBuffer for reading typed and unsigned values and arrays,
 * writing unsigned values, slicing, dumping, filling, copying and extracting bit ranges. Relative
 * reads and writes advance position, while most dump and fill helpers save position (and limit)
 * and restore it afterwards. BitRangeInULong splits a bit range into a partial first byte, whole
 * middle bytes and a partial last byte. It reads each piece through BitRangeInUByte, which uses
 * ByteInfoInByteBuffer.Create and extractRange, and then shifts the pieces back together.
 */
package common.extensions

import common.DecodeAscii
import common.UUIDFromGuidBytes
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.min

/**
 * Reads [size] bytes from the buffer and decodes them as US-ASCII characters.
 */
fun ByteBuffer.charArray(size: Int = this.remaining()): CharArray =
	String(this.byteArray(size), Charsets.US_ASCII).toCharArray()

/**
 * The bulk get advances position by nFirst and throws BufferUnderflowException if fewer bytes
 * remain.
 */
fun ByteBuffer.byteArray(nFirst: Int = this.remaining()): ByteArray =
	ByteArray(nFirst).also { this.get(it) }

fun ByteBuffer.uByteArray(size: Int = this.remaining()): UByteArray =
	UByteArray(size) { this.uByte }

/**
 * The default size truncates, so with 5 bytes remaining it reads 2 shorts and leaves 1 byte
 * unread; the same holds for the 4- and 8-byte variants below.
 */
fun ByteBuffer.shortArray(size: Int = this.remaining() / 2): ShortArray =
	ShortArray(size) { this.short }

fun ByteBuffer.uShortArray(size: Int = this.remaining() / 2): UShortArray =
	UShortArray(size) { this.uShort }

fun ByteBuffer.intArray(size: Int = this.remaining() / 4): IntArray =
	IntArray(size) { this.int }

fun ByteBuffer.uIntArray(size: Int = this.remaining() / 4): UIntArray =
	UIntArray(size) { this.uInt }

fun ByteBuffer.longArray(size: Int = this.remaining() / 8): LongArray =
	LongArray(size) { this.long }

fun ByteBuffer.uLongArray(size: Int = this.remaining() / 8): ULongArray =
	ULongArray(size) { this.uLong }

/**
 * These reinterpret the bits without range checks, so 255u is written as the signed byte -1, which
 * has the same bit pattern.
 */
fun ByteBuffer.putUByte(uByte: UByte): ByteBuffer = put(uByte.toByte())
fun ByteBuffer.putUShort(uShort: UShort): ByteBuffer = putShort(uShort.toShort())
fun ByteBuffer.putUInt(uInt: UInt): ByteBuffer = putInt(uInt.toInt())
fun ByteBuffer.putULong(uLong: ULong): ByteBuffer = putLong(uLong.toLong())

val ByteBuffer.byte get() = get()
val ByteBuffer.uByte get() = get().toUByte()
val ByteBuffer.uShort get() = getShort().toUShort()
val ByteBuffer.uInt get() = getInt().toUInt()
val ByteBuffer.uLong get() = getLong().toULong()

/**
 * The index-based variants read at an absolute offset and leave position unchanged.
 */
fun ByteBuffer.uByte(index: Int): UByte = get(index).toUByte()
fun ByteBuffer.uShort(index: Int): UShort = getShort(index).toUShort()
fun ByteBuffer.uInt(index: Int): UInt = getInt(index).toUInt()
fun ByteBuffer.uLong(index: Int): ULong = getLong(index).toULong()

/**
 * Consumes 16 bytes, so position moves forward by 16.
 */
val ByteBuffer.UUID: UUID get() = UUIDFromGuidBytes(this.byteArray(16))

/**
 * The slice shares content with this buffer, and order is copied because slice() always starts
 * big-endian. Afterwards position sits just past the window and limit is set to capacity rather
 * than to its earlier value; for example, offset 4 and length 8 yield bytes 4..11 and leave
 * position at 12.
 */
fun ByteBuffer.getSubBuffer(offset: Int = position(), length: Int): ByteBuffer {
	position(offset)
	limit(offset + length)

	val result = slice().order(order())
	position(offset + length)
	limit(capacity())
	return result
}

/**
 * The value is written with a relative put, so the returned buffer's position is left after it and
 * must be rewound before reading.
 */
fun Long.ToByteBuffer(order: java.nio.ByteOrder = java.nio.ByteOrder.LITTLE_ENDIAN): ByteBuffer =
	ByteBuffer.allocateDirect(this.size).order(order).putLong(this)

fun Int.ToByteBuffer(order: java.nio.ByteOrder = java.nio.ByteOrder.LITTLE_ENDIAN): ByteBuffer =
	ByteBuffer.allocateDirect(this.size).order(order).putInt(this)

fun Short.ToByteBuffer(order: java.nio.ByteOrder = java.nio.ByteOrder.LITTLE_ENDIAN): ByteBuffer =
	ByteBuffer.allocateDirect(this.size).order(order).putShort(this)

fun Byte.ToByteBuffer(order: java.nio.ByteOrder = java.nio.ByteOrder.LITTLE_ENDIAN): ByteBuffer =
	ByteBuffer.allocateDirect(this.size).order(order).put(this)

/**
 * The limit is narrowed to len bytes so that DecodeAscii sees only that window, and it is restored
 * afterwards.
 */
fun ByteBuffer.getString(len: Int = limit() - position()): String {
	val lim = limit()
	limit(position() + len)
	val res = this.DecodeAscii()
	limit(lim)
	return res
}

/**
 * A negative count moves backward, and a target outside 0..limit makes position() throw
 * IllegalArgumentException.
 */
fun ByteBuffer.skip(bytes: Int): ByteBuffer = position(position() + bytes) as ByteBuffer

/**
 * A word is 4 bytes here, so skipWords(3) advances 12 bytes.
 */
fun ByteBuffer.skipWords(words: Int) = skip(words * 4)

fun ByteBuffer.ToLittleEndian() = order(ByteOrder.LITTLE_ENDIAN)

fun ByteBuffer.IsLittleEndian() = order() == ByteOrder.LITTLE_ENDIAN

/**
 * Returns the same object when it already spans the whole capacity from 0; otherwise it returns a
 * view with the byte order kept.
 */
fun ByteBuffer.smartSlice(): ByteBuffer {
	return if (limit() == capacity() && position() == 0) this
	else slice().order(order())
}

/**
 * byteArray() consumes exactly the nFirst bytes left by the narrowed limit, and both position and
 * limit are then restored, so the dump leaves no trace.
 */
fun ByteBuffer.HexDump(nFirst: Int = remaining()): String {
	val pos = position()
	val lim = limit()
	limit(position() + nFirst)
	val res = java.util.HexFormat.ofDelimiter(" ").formatHex(byteArray())
	position(pos)
	limit(lim)
	return res
}

fun ByteBuffer.StringDump(nFirst: Int = remaining(), separator: CharSequence = ","): String {
	val pos = position()
	val lim = limit()
	limit(position() + nFirst)
	val array = ByteArray(nFirst)
	this.get(array)
	position(pos)
	limit(lim)

	// Bytes print as signed decimals, so 0xFF appears as -1.
	return array.joinToString(separator)
}

/**
 * n is an absolute end index, not a count: zeros go from position up to n, and nothing is written
 * when n <= position.
 */
fun ByteBuffer.FillZeros(n: Int = limit()): ByteBuffer {
	require(n <= limit())
	val pos = position()
	for (i in pos until n)
		put(0)

	position(pos)
	return this
}

fun ByteBuffer.FillRandom(random: java.util.Random = java.util.Random()): ByteBuffer {
	val pos = position()
	val bytes = ByteArray(remaining())
	random.nextBytes(bytes)
	put(bytes)

	position(pos)
	return this
}

fun ByteBuffer.Fill(bytes: ByteArray): ByteBuffer {
	val pos = position()
	// The pattern repeats and its last copy is truncated; with limit 5 and a 3-byte pattern, 3
	// bytes and then 2 are written. An empty pattern gives step 0, which makes the range throw
	// IllegalArgumentException.
	for (i in pos until limit() step bytes.size)
		put(bytes, 0, min(bytes.size, limit() - i))

	position(pos)
	return this
}

fun ByteBuffer.Fill(b: Byte): ByteBuffer {
	val pos = position()
	val lim = limit()
	for (i in pos until lim)
		put(b)

	position(pos)
	return this
}

/**
 * The source is cleared on every pass so its whole capacity is copied again. For the final chunk
 * its limit shrinks to what still fits, and the source is left consumed.
 */
fun ByteBuffer.Fill(srcBuffer: ByteBuffer): ByteBuffer {
	val pos = position()
	for (i in pos until limit() step srcBuffer.capacity()) {
		srcBuffer.clear()
		if (remaining() < srcBuffer.capacity())
			srcBuffer.limit(remaining())
		put(srcBuffer)
	}

	position(pos)
	return this
}

fun ByteBuffer.Fill(
	startOffset: Int, /*inclusive*/
	endOffset: Int, /*exclusive*/
	value: Byte,
): ByteBuffer {
	// Out-of-range or empty ranges are ignored. After filling, clear() sets position to 0 and
	// limit to capacity instead of restoring their earlier values.
	if ((startOffset < capacity()) && (endOffset <= capacity()) && (startOffset < endOffset)) {
		this.position(startOffset)
		while (this.position() < endOffset) this.put(value)
		this.clear()
	}
	return this
}

fun ByteBuffer.Copy(): ByteBuffer {
	val pos = position()
	// put consumes the source, so its position is restored afterwards. The copy is cleared for
	// reading from 0 and keeps the default big-endian order.
	return ByteBuffer.allocateDirect(remaining()).also { it.put(this); it.clear(); position(pos) }
}

/**
 * Uses absolute reads between position and limit, and an empty range yields true.
 */
val ByteBuffer.IsZeroBuffer: Boolean
	get() = (position() until limit()).all { this[it] == 0.toByte() }

/**
 * Any Buffer that is not a ByteBuffer throws ClassCastException.
 */
fun java.nio.Buffer.slice(): ByteBuffer = (this as ByteBuffer).slice()

/**
 * Creates a slice of the buffer specified by startPosition and endPosition.
 * end position is inclusive, i.e. [startPosition] and [endPositionInclusive]
 * positions are included in the slice.
 */
@Synchronized
fun ByteBuffer.slice(startPosition: Int, endPositionInclusive: Int): ByteBuffer {
	// The limit is set to endPositionInclusive + 1, so slice(2, 5) covers 4 bytes.
	val curPosition = position()
	val curLimit = limit()

	val result =
		this
			.position(startPosition)
			.limit(endPositionInclusive + 1)
			.slice()
			.order(order())

	this.position(curPosition).limit(curLimit)

	return result
}

/**
 * wrap keeps the vararg array as the backing store, so later writes go into that array.
 */
fun byteBufferOf(vararg elements: Byte): ByteBuffer =
	ByteBuffer.wrap(elements)

fun byteBufferOf(vararg elements: UByte): ByteBuffer =
	ByteBuffer.wrap(elements.map { it.toByte() }.toByteArray())

fun directByteBufferOf(vararg elements: Byte): ByteBuffer {
	return ByteBuffer.allocateDirect(elements.size).apply {
		put(elements)
		clear()
	}
}

fun ByteArray.ToByteBuffer(): ByteBuffer = ByteBuffer.allocateDirect(this.size).put(this).clear() as ByteBuffer

/**
 * Checks the end bit (start + count) divided by the bit width against limit, and count against the
 * width; for example, size 8, start 10, count 4 checks 14 / 8 = 1 <= limit.
 */
private fun CheckStartAndCount(size: Int, start: Int, count: Int, limit: Int): Int {
	require((start + count) / size <= limit) // ByteBuffer(limit() byte)
	require(count <= size) // UByte(size bits)
	return size
}

/**
 * Retrieves bits start..(start + count) range position in byte buffer and returns UByte with specified bits
 */
@OptIn(ExperimentalUnsignedTypes::class)
fun ByteBuffer.BitRangeInUByte(start: Int, count: Int): UByte {
	val size = CheckStartAndCount(8, start, count, limit())

	val previousOrder = order()
	// The previous order is put back before returning.
	order(ByteOrder.BIG_ENDIAN) // bits sequence from the beginning of byte
	val (byteIndex, firstBitInByte, bitsInByte, bitsOutOfByte) = ByteInfoInByteBuffer.Create(start, count)
	val result =
		if (bitsOutOfByte > 0) {
			// extractRange turns the MSB-based start into an offset from the low end; for start 2
			// and count 3 in a byte, BitRange gets 8 - 5 = 3.
			val firstByte = this@BitRangeInUByte.extractRange(size, byteIndex, firstBitInByte, bitsInByte)
			val secondByte = this@BitRangeInUByte.extractRange(size, byteIndex + 1, /*extract from very beginning*/0, bitsOutOfByte)
			((firstByte.toUInt() shl bitsOutOfByte).toUByte() or secondByte)
		} else // => 0
			this@BitRangeInUByte.extractRange(size, byteIndex, firstBitInByte, bitsInByte)
	order(previousOrder)
	return result
}

/**
 * Retrieves bits start..(start + count) range position in byte buffer and returns [count] bits as ULong
 */
@OptIn(ExperimentalUnsignedTypes::class)
fun ByteBuffer.BitRangeInULong(start: Int, count: Int): ULong {
	// count may be at most 64, the width of the result.
	CheckStartAndCount(64, start, count, limit())
	val bitsInByte = 8

	// widens the byte to ULong before shifting
	infix fun UByte.shl(bitCount: Int): ULong = this.toULong() shl bitCount

	val (firstByteIndex, firstBitInFirstByte, bitsInFirstByte) =
		ByteInfoInByteBuffer.Create(start, count)
	val firstByte = this@BitRangeInULong.BitRangeInUByte(
		firstByteIndex * bitsInByte + firstBitInFirstByte,
		bitsInFirstByte
	)

	// For count 20 with 5 bits in the first byte, this gives 1 whole byte (8 bits), leaving 7 bits
	// for the last byte.
	val wholeBytesCount = (count - bitsInFirstByte) / bitsInByte
	val bitsInWholeBytes = wholeBytesCount * bitsInByte

	val wholeBytes =
		(0 until wholeBytesCount).map {
			this@BitRangeInULong.BitRangeInUByte(
				(firstByteIndex + 1) * bitsInByte + it * bitsInByte,
				bitsInByte
			)
		}
	val bitsInLastByte = count - bitsInFirstByte - bitsInWholeBytes
	val lastByte =
		if (bitsInLastByte > 0)
			this@BitRangeInULong.BitRangeInUByte(
				(firstByteIndex + wholeBytesCount + 1) * bitsInByte,
				bitsInLastByte
			)
		else 0.toUByte()

	// In the count 20 example, the first byte is shifted left by 8 + 7 = 15 bits.
	val firstBytePositioned = (firstByte shl (wholeBytesCount * bitsInByte + bitsInLastByte)) // from UByte to required size
	// The list is reversed so the last whole byte gets shift 0, and the packed result then moves
	// above the bitsInLastByte low bits.
	val wholeBytesPositioned = wholeBytes
		.reversed()
		.foldIndexed(0uL) { i, acc, b ->
			acc or (b shl (i * bitsInByte))
		} shl bitsInLastByte
	val lastBytePositioned = lastByte.toULong() // no shl (no need to shift)

	return firstBytePositioned or wholeBytesPositioned or lastBytePositioned
}

// Extracts [count] bits starting at bit [start] (counted from the most significant bit) of the byte at [index]
@OptIn(ExperimentalUnsignedTypes::class)
private fun ByteBuffer.extractRange(size: Int, index: Int, start: Int, count: Int): UByte =
	this.uByte(index).BitRange(size - (start + count), count)
