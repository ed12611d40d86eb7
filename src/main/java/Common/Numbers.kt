/*
 * Gathers extension helpers for numbers: size constants, checked conversions, locale-formatted
 * strings, fixed-width shifts and single-bit edits on Byte, Short and Int, epoch-second conversion
 * and small math. The bit-range functions share two private helpers. One checks start and count
 * against the type's width and returns that width. The other builds a binary mask string of that
 * width. Each BitRange parses the mask in its own unsigned type and applies it after shifting the
 * value right by start.
 */
package common

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDateTime
import java.util.TimeZone
import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or
import kotlin.experimental.xor
import kotlin.math.ceil

//Public
const val LONGSIZE = 8
const val INTSIZE = 4
const val SHORTSIZE = 2
const val BYTESIZE = 1
const val INT_MSB = 31
/**
 * Groups integer digits in threes with a comma and keeps at most three fraction digits, so
 * 1234567.8912 gives "1,234,567.891"; the decimal separator comes from the default locale.
 */
private val __UiStringDecimalFormat = DecimalFormat(
    "###,###,###,###,###,###,###.###", DecimalFormatSymbols().apply {
        groupingSeparator = ',';
    }
);

/**
 * Formatting uses the default locale, so 1.5.decimalDigits(2) may print "1.50" or "1,50".
 */
fun Double.decimalDigits(digits: Int) = "%.${digits}f".format(this);
fun Double.ceilToInt(): Int {
    // NaN is rejected; infinities and values beyond Int range saturate at Int.MIN_VALUE or
    // Int.MAX_VALUE through toInt.
    require(!this.isNaN());
    return ceil(this).toInt();
}
fun Long.toULongStrict(): ULong {
    require(this >= 0);
    return this.toULong();
}

//Unsigned numbers.
@Deprecated("Use unsigned types.")
fun Byte.ToUnsigned() = this.toInt().and(0xff);
@Deprecated("Use unsigned types.")
fun Byte.ToULong() = this.toLong().and(0xFF)
@Deprecated("Use unsigned types.")
fun Short.ToUnsigned() = this.toInt().and(0xffff);
@Deprecated("Use unsigned types.")
fun Int.ToUnsigned() = this.toLong().and(0xffffffffL);


// The byte as unsigned digits in the base, zero-padded to the width of 255: 0x0A gives "0a" in base 16.
fun Byte.toPrintable(inBase: Int): String = toUByte().toString(inBase).padStart(255.toString(inBase).length, '0')

//Bitwise operations.
infix fun Short.shl(count: Int): Short = (this.toInt().shl(count)).and(0xffff).toShort();
infix fun Short.shr(count: Int): Short = this.toInt().shr(count).and(0xffff).toShort();
infix fun Byte.shr(count: Int): Byte = this.toInt().shr(count).and(0xff).toByte();
infix fun Byte.shl(count: Int): Byte = this.toInt().shl(count).and(0xff).toByte();

fun Byte.CheckBit(bit: Int) = this.shr(bit).and(1) == 1.toByte()
fun Byte.ClearBit(bit: Int): Byte = this.and(1.toByte().shl(bit).inv());
fun Byte.SetBit(bit: Int): Byte = this.or(1.toByte().shl(bit));
fun Byte.ToggleBit(bit: Int): Byte = this.xor(1.toByte().shl(bit));

fun Byte.ToHexString(): String {
    val intHexStr = Integer.toHexString(this.toInt());
    // A negative byte widens with sign bits, so -128 yields "ffffff80" and the last two digits
    // keep "80"; values under 16 stay one digit, so 10 gives "0xA".
    val byteHexStr = if (intHexStr.length > 2)
        intHexStr.substring(intHexStr.length - 2).uppercase() else intHexStr.uppercase();
    return "0x$byteHexStr";
}
fun Short.CheckBit(bit: Int) = this.and(1.toShort().shl(bit)).compareTo(0) != 0
fun Int.CheckBit(bit: Int) = this.shr(bit).and(1) == 1
fun Int.ClearBit(bit: Int): Int = this.and(1.shl(bit).inv());
fun Int.SetBit(bit: Int): Int = this.or(1.shl(bit));
fun Int.ToggleBit(bit: Int): Int = this.xor(1.shl(bit));
fun Int.CheckMsb() = CheckBit(INT_MSB);
fun Int.ClearMsb() = ClearBit(INT_MSB);
fun Int.SetMsb() = SetBit(INT_MSB);
fun Int.ToggleMsb() = ToggleBit(INT_MSB);
fun Byte.TurnBit(state: Boolean, bit: Int) = if (state) SetBit(bit) else ClearBit(bit);


//UI
fun Number.ToUIString(): String = __UiStringDecimalFormat.format(this);


//TimeProvider
fun Long.UnixTimeToLocalDateTime(): LocalDateTime = LocalDateTime.ofInstant(
    Instant.ofEpochSecond(this), TimeZone.getDefault().toZoneId()
);


//Math
fun Long.ClosestLessDivisibleBy(divisor: Long): Long = this / divisor * divisor
fun Int.ClosestLessDivisibleBy(divisor: Int): Int = this / divisor * divisor

/**
 * Multiplies 1 through n; products wrap silently above 20! here and above 12! in the Int version.
 */
fun Long.factorial(): Long {
    require(this >= 0);

    return if (this == 0L || this == 1L) 1 else
        (1..this).reduce(Long::times);
}

fun Int.factorial(): Int {
    require(this >= 0);

    return when (this) {
        0, 1 -> 1
        else -> (1..this).reduce(Int::times)
    }
}

/**
 * The sum is computed in Int, so start 120 with count 10 gives 120..129 rather than wrapping in
 * Byte.
 */
fun Byte.count(count: Byte): IntRange
        = this until this + count
fun Int.count(count: Int): IntRange
        = this until this + count
fun Long.count(count: Long): LongRange
        = this until this + count


//Exceptions & Checks
private fun CheckStartAndCount(size: Int, start: Int, count: Int): Int {
    // Count itself is not checked; a negative count makes CreateMask's repeat throw, while zero
    // gives an all-zero mask and a zero result.
    require(start >= 0); require(start + count <= size);
    return size;
}
private fun CreateMask(size: Int, count: Int) = "0".repeat(size - count) + "1".repeat(count);


//Extended ranges
fun Long.BitRange(start: Int, count: Int): ULong {
    val size = CheckStartAndCount(64, start, count);
    val shiftedToStart = this.toULong() shr start;
    val mask = CreateMask(size,count).toULong(2);
    return shiftedToStart and mask;
}
fun Int.BitRange(start: Int, count: Int): UInt {
    // For 0xD0 with start 4 and count 3: shifting gives 1101, the mask is 29 zeros then 111, so
    // the result is 101, that is 5.
    val size = CheckStartAndCount(32, start, count);
    val shiftedToStart = this.toUInt() shr start;
    val mask = CreateMask(size, count).toUInt(2);
    return shiftedToStart and mask;
}
fun Short.BitRange(start: Int, count: Int): UShort {
    val size = CheckStartAndCount(16, start, count);
    // Widened to UInt so the shift acts on the zero-extended value, then narrowed back before
    // masking.
    val shiftedToStart = this.toUShort().toUInt() shr start;
    val mask = CreateMask(size, count).toUShort(2);
    return shiftedToStart.toUShort() and mask;
}
fun Byte.BitRange(start: Int, count: Int): UByte {
    val size = CheckStartAndCount(8, start, count);
    val shiftedToStart = this.toUByte().toUInt() shr start;
    val mask = CreateMask(size, count).toUByte(2);
    return shiftedToStart.toUByte() and mask;
}
