package imageFiles.ewf

import imageFiles.ewf.enums.ZlibResult
import imageFiles.ewf.segment.EWFSegment

import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID

const val ADLER32CHECKSUM_LEN = 4

/**
 * Throws on a code that matches no ZlibResult.
 */
inline fun Int.ToZlibResult() = ZlibResult.values().find { this == it.value }!!

@Suppress("UNCHECKED_CAST")
inline fun <reified T> List<EWFSegment>.firstSectionOfType(): T? = forEach {
    it.Sections.forEach {
        if (it is T)
            return it
    }
}.run { null }

// We need uppercase UUIDs without dashes within the EWF segment. UUID.randomUUID() returns lowercase UUIDs with dashes
/**
 * The first element that is a T, or null when there is none.
 */
inline fun <reified T> Iterable<*>.firstOfType(): T? = firstOrNull { it is T } as T?

internal fun EwfUuid() = UUID.randomUUID().toString().toUpperCase(Locale.ROOT).replace("-", "")

internal fun UUIDFromGuidBytes(guidBytes: ByteArray): UUID {
    // uuid in EWF specs go (apparently) as Data1,Data2,Data3,Data4
    // To properly map it to java's UUID (msb, lsb)...
    var bb = ByteBuffer.wrap(guidBytes)
    // Data1 to Data3 are little-endian, hence reversed; Data4 is read as stored. Fewer than 16
    // bytes throws.
    val data1 = ByteArray(4).also { bb.get(it) }.reversedArray()
    val data2 = ByteArray(2).also { bb.get(it) }.reversedArray()
    val data3 = ByteArray(2).also { bb.get(it) }.reversedArray()
    val lsb = bb.getLong() // tail is data4, 8 bytes long

    // rewind, swap data1,2,3 to go big-endian and build msb
    bb = ByteArray(8).run{ ByteBuffer.wrap(this) }
    bb.put(data1); bb.put(data2); bb.put(data3); bb.rewind()
    val msb = bb.getLong()

    return UUID(msb, lsb)
}
