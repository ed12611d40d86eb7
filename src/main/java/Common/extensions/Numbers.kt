/*
 * Extension helpers for numeric conversion, formatting, bit manipulation, ranges and simple
 * arithmetic. Most are single expressions over the standard library. The BitRange functions share
 * one path: CheckStartAndCount validates the window and returns the type's bit width, CreateMask
 * builds a binary string of that width, and the parsed mask is applied after shifting the value
 * right by start. The signed shift helpers widen to Int first, so right shifts of negative values
 * keep the sign bit.
 */
package common.extensions

import common.FormatNumber
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or
import kotlin.experimental.xor
import kotlin.math.ceil

/**
 * Groups digits in threes with a forced comma and keeps at most three fraction digits, so
 * 1234567.8912 formats as "1,234,567.891".
 */
private val __UiStringDecimalFormat = DecimalFormat("###,###,###,###,###,###,###.###", DecimalFormatSymbols().apply { groupingSeparator = ',' })
fun Double.decimalDigits(digits: Int): String = "%.${digits}f".format(this)

fun Double.ceilToInt(): Int {
  require(!isNaN())
  return ceil(this).toInt()
}

val Long.size: Int
  get() = Long.SIZE_BYTES
val Int.size: Int
  get() = Int.SIZE_BYTES
val Short.size: Int
  get() = Short.SIZE_BYTES
val Byte.size: Int
  get() = Byte.SIZE_BYTES

fun Long.toULongStrict(): ULong {
  require(this >= 0)
  return this.toULong()
}

fun Long.toUIntStrict(): UInt {
  // Accepts 0 through UInt.MAX_VALUE minus one, because `until` excludes its upper bound.
  require(this in 0 until UInt.MAX_VALUE.toLong())
  return this.toUInt()
}

@Deprecated("Use unsigned types.")
fun Byte.ToUnsigned(): Int = this.toUByte().toInt()

@Deprecated("Use unsigned types.")
fun Byte.ToULong(): Long = this.toUByte().toLong()

@Deprecated("Use unsigned types.")
fun Short.ToUnsigned(): Int = this.toUShort().toInt()

@Deprecated("Use unsigned types.")
fun Int.ToUnsigned(): Long = this.toUInt().toLong()

/**
 * The Int result is narrowed back through the unsigned type, so bits shifted past the type's width
 * are dropped.
 */
infix fun Short.shl(count: Int): Short = (this.toInt() shl count).toUShort().toShort()
infix fun Short.shr(count: Int): Short = (this.toInt() shr count).toUShort().toShort()
infix fun Byte.shr(count: Int): Byte = (this.toInt() shr count).toUByte().toByte()
infix fun Byte.shl(count: Int): Byte = (this.toInt() shl count).toUByte().toByte()

infix fun Byte.CheckBit(bit: Int) = ((this shr bit) and 1) == 1.toByte()

infix fun Byte.ClearBit(bit: Int) = this and (1.toByte() shl bit).inv()

infix fun Byte.SetBit(bit: Int) = this or (1.toByte() shl bit)

infix fun Byte.ToggleBit(bit: Int) = this xor (1.toByte() shl bit)

fun Byte.ToHexString() : String
{
  val intHexStr = Integer.toHexString(this.toInt())
  val byteHexStr = when
  {
    // Negative bytes sign-extend to eight hex digits, such as "ffffff80" for -128, so only the
    // last two are kept; values below 16 stay one digit, giving "0x5".
    intHexStr.length > 2 -> intHexStr.substring(intHexStr.length - 2).uppercase()
    else -> intHexStr.uppercase()
  }

  return "0x${byteHexStr}"
}

infix fun Short.CheckBit(bit: Int) = (this and (1.toShort() shl bit)) != 0.toShort()

infix fun Int.CheckBit(bit: Int) = ((this shr bit) and 1) == 1

infix fun Int.ClearBit(bit: Int) = this and (1 shl bit).inv()

infix fun Int.SetBit(bit: Int) = this or (1 shl bit)

infix fun Int.ToggleBit(bit: Int) = this xor (1 shl bit)

fun Int.CheckMsb() = this.CheckBit(Int.SIZE_BITS - 1)

fun Int.ClearMsb() = this.ClearBit(Int.SIZE_BITS - 1)

fun Int.SetMsb() = this.SetBit(Int.SIZE_BITS - 1)

fun Int.ToggleMsb() = this.ToggleBit(Int.SIZE_BITS - 1)

/**
 * Splits the count into chunk sizes, for example 10 chunked 3 gives [3, 3, 3, 1]; zero or negative
 * values give an empty list.
 */
infix fun Int.chunked(chunkSize: Int): List<Int> = (0 until this).chunked(chunkSize).map { it.count() }

fun Byte.TurnBit(state: Boolean, bit: Int) = when (state)
{
  true -> this SetBit bit
  false -> this ClearBit bit
}

fun Number.Format(): String = FormatNumber(this)

fun Number.ToUIString(): String = __UiStringDecimalFormat.format(this)

fun Long.UnixTimeToZonedDateTime(): ZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(this), ZoneOffset.UTC)

/**
 * Integer division truncates toward zero: 17 by 5 gives 15, while -7 by 5 gives -5; a zero divisor
 * throws ArithmeticException.
 */
fun Long.ClosestLessDivisibleBy(divisor: Long) = this / divisor * divisor

fun Int.ClosestLessDivisibleBy(divisor: Int) = this / divisor * divisor

/**
 * Multiplies 1 through n with reduce, so 5 gives 120.
 */
fun Long.factorial(): Long
{
  require(this >= 0)

  return when (this)
  {
    0L, 1L -> 1
    else -> (1..this).reduce { multiplied, current -> multiplied * current }
  }
}

fun Int.factorial(): Int
{
  require(this >= 0)

  return when (this)
  {
    0, 1 -> 1
    else -> (1..this).reduce { multiplied, current -> multiplied * current }
  }
}

/**
 * Gives the half-open range starting at this value with count elements, for example 3.count(4)
 * covers 3, 4, 5 and 6; the Byte sum widens to Int, so the Byte version returns an IntRange.
 */
fun Byte.count(count: Byte) = this until this + count

fun Int.count(count: Int) = this until this + count

fun Long.count(count: Long) = this until this + count

private fun CheckStartAndCount(size: Int, start: Int, count: Int): Int
{
  require(start >= 0)
  // Does not check that count is non-negative; the returned size is the width that CreateMask pads
  // to.
  require(start + count <= size)

  return size
}

// Binary string with the lowest `count` bits set
private fun CreateMask(size: Int, count: Int): String
{
  return "0".repeat(size - count) + "1".repeat(count)
}

fun ULong.BitRange(start: Int, count: Int): ULong
{
  val size = CheckStartAndCount(ULong.SIZE_BITS, start, count)
  // Example for UByte 0xB6 with start 2 and count 3: shifting gives 0b101101, the mask "00000111"
  // is 7, and the result is 0b101, which is 5.
  val shiftedToStart = this shr start
  val mask = CreateMask(size, count).toULong(2)
  return shiftedToStart and mask
}

fun UInt.BitRange(start: Int, count: Int): UInt
{
  val size = CheckStartAndCount(32, start, count)
  val shiftedToStart = this shr start
  val mask = CreateMask(size, count).toUInt(2)
  return shiftedToStart and mask
}

fun UShort.BitRange(start: Int, count: Int): UShort
{
  val size = CheckStartAndCount(16, start, count)
  // UShort and UByte are widened to UInt for the shift and narrowed back afterwards.
  val shiftedToStart = (this.toUInt() shr start).toUShort()
  val mask = CreateMask(size, count).toUShort(2)
  return shiftedToStart and mask
}

fun UByte.BitRange(start: Int, count: Int): UByte
{
  val size = CheckStartAndCount(8, start, count)
  val shiftedToStart = (this.toUInt() shr start).toUByte()
  val mask = CreateMask(size, count).toUByte(2)
  return shiftedToStart and mask
}
