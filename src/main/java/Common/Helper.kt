/*
 * Provides shared helpers: a US-locale number formatter, conversion of GUID bytes to UUID, sleeps
 * that log interruption, path and time utilities, Kelvin conversion, and zlib compression of byte
 * arrays. The component operators let Common.Pair be destructured as val (a, b).
 */
package common

import Common.AtolaLogger
import Common.Pair
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

/**
 * Uses US grouping and decimal symbols, with a plain DecimalFormat if the locale lookup returns
 * null.
 */
val UsNumberFormat = (NumberFormat.getNumberInstance(Locale.US) ?: DecimalFormat())

/**
 * Reverses the leading 4-, 2- and 2-byte groups so they form the big-endian most significant half.
 * Bytes 8 to 15 are read unchanged as the least significant half, so the input needs at least 16
 * bytes.
 */
fun UUIDfromGuidBytes(guidBytes: ByteArray): UUID {
    var bb = ByteBuffer.wrap(guidBytes)

    val first4 = ByteArray(4)
    bb.get(first4)
    first4.reverse()

    val second2 = ByteArray(2)
    bb.get(second2)
    second2.reverse()

    val third2 = ByteArray(2)
    bb.get(third2)
    third2.reverse()

    val lsb = bb.long

    bb = ByteBuffer.wrap(ByteArray(8))
    bb.put(first4)
    bb.put(second2)
    bb.put(third2)
    bb.rewind()

    val msb = bb.long

    return UUID(msb, lsb)
}

fun Sleep(ms: Int) {
    // An interruption is logged and not rethrown, so the call just returns early.
    try {
        Thread.sleep(ms.toLong())
    } catch (ex: InterruptedException) {
        AtolaLogger.WriteError(ex)
    }
}

fun Sleep(ms: Double) {
    try {
        val miliSeconds = ms.toLong()
        // The fraction of a millisecond becomes nanoseconds; for example, 2.5 gives 2 ms and
        // 500000 ns.
        val nanoSeconds = ((ms - miliSeconds) * 1000 * 1000).toInt()
        Thread.sleep(miliSeconds, nanoSeconds)
    } catch (ex: InterruptedException) {
        AtolaLogger.WriteError(ex)
    }
}

fun Sleep(ms: Long) {
    try {
        Thread.sleep(ms)
    } catch (ex: InterruptedException) {
        AtolaLogger.WriteError(ex)
    }
}

fun FormatNumber(value: Number) =
        UsNumberFormat.format(value)

operator fun <F, S> Pair<F, S>.component1(): F =
        GetFirst()

operator fun <F, S> Pair<F, S>.component2(): S =
        GetSecond()

/**
 * Returns the whole string when it contains no slash.
 */
fun String.GetFileName(): String =
        substringAfterLast("/")

/**
 * Returns an empty string when the path has no dot.
 */
fun GetExtension(path: String): String =
        path.substringAfterLast(".", "")

fun CurrentUnixSeconds() =
        TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

// Converts GUID bytes (first three fields little-endian) into a UUID
fun UUIDFromGuidBytes(guidBytes: ByteArray): UUID {
    var bb = ByteBuffer.wrap(guidBytes)

    val first4 = ByteArray(4)
    bb.get(first4)
    first4.reverse()

    val second2 = ByteArray(2)
    bb.get(second2)
    second2.reverse()

    val third2 = ByteArray(2)
    bb.get(third2)
    third2.reverse()

    // Unlike the first three fields, these last 8 bytes keep their given order.
    val lsb = bb.long

    bb = ByteBuffer.wrap(ByteArray(8))
    bb.put(first4)
    bb.put(second2)
    bb.put(third2)
    bb.rewind()

    val msb = bb.long

    return UUID(msb, lsb)
}

/**
 * Subtracts 273 and clamps at zero, so 250 K gives 0 and 300 K gives 27.
 */
fun Int.PositiveKelvinToCelsius() =
        Math.max(this - 273, 0)

fun Int.PositiveKelvinToCelsiusLong() =
        PositiveKelvinToCelsius().toLong()

fun ByteArray.CompressArray(): ByteArray {
    val outputStream = ByteArrayOutputStream()

    // Closing the stream through use finishes deflation before the bytes are read out.
    DeflaterOutputStream(outputStream).use {
        it.write(this)
    }

    return outputStream.toByteArray()
}

fun ByteArray.DecompressArray(): ByteArray {
    val inputStream = ByteArrayInputStream(this)

    // Reads the inflated stream to its end into one array.
    return InflaterInputStream(inputStream).readBytes()
}
