/*
 * Supplies the exFAT up-case table as a clustered structure of 5836 bytes, decoded from a single
 * line of hex text in a classpath resource. The decoded bytes are loaded lazily once per instance,
 * then shared by the checksum calculation and by the sector buffers produced for writing.
 */
package fileSystems.exFat.formatting.exFatStructures

import fileSystems.exFat.formatting.ExFatFormattingException

import java.nio.ByteBuffer
import kotlin.math.min

class UpCaseTable()
    : ExFatClusteredStructure(SIZE_IN_BYTES.toLong()) {

    companion object {
        /** Size of the entire Up-case table, in bytes. */
        public const val SIZE_IN_BYTES: Int = 5836
    }

    /** Up-case table checksum. This is always the same. */
    public fun GetChecksum(): UInt {
        var checksum = 0u
        for (i in __UpCaseTableBytes.indices) {
            // Rotates the running sum right by one bit, then adds the unsigned byte. For example,
            // a sum of 1 becomes 0x80000000, and adding byte 0x41 gives 0x80000041.
            checksum = ((checksum shl 31) or (checksum shr 1)) + __UpCaseTableBytes[i].toUByte()
        }

        return checksum
    }

    /** Up-case table bytes, loaded lazily from the embedded resource. */
    internal val __UpCaseTableBytes: ByteArray by lazy {
        ReadUpCaseTableFromFile()
    }

    public override fun GetProcessedSectors(deviceSectorSize: Int): Sequence<ByteBuffer> {
        return sequence {
            var offset = 0
            while (offset < __UpCaseTableBytes.size) {
                // Each sector takes at most as many table bytes as the buffer has room for, so the
                // last sector holds only the remaining tail.
                val buffer = AllocateBuffer(deviceSectorSize) {
                    it.put(
                        __UpCaseTableBytes.sliceArray(offset until min(offset + it.remaining(), __UpCaseTableBytes.size))
                    )
                    offset += it.limit()
                }

                yield(buffer)
            }
        }
    }

    /** Reads the embedded Up-case table binary data. */
    internal fun ReadUpCaseTableFromFile(): ByteArray {
        val streamReader = javaClass.classLoader.getResourceAsStream("ExFatUpCaseTable").bufferedReader()
        val upCaseTableHex: String = streamReader.readLine()

        val upCaseTableBytes = DecodeHex(upCaseTableHex)
        // A resource line that decodes to any other length throws ExFatFormattingException.
        if (upCaseTableBytes.size != SIZE_IN_BYTES) {
            throw ExFatFormattingException()
        }

        return upCaseTableBytes
    }

    private fun DecodeHex(hex: String): ByteArray {
        // Odd-length text throws IllegalStateException. Each two-character pair is read as a
        // base-16 byte, so "ff" becomes -1.
        check(hex.length % 2 == 0)

        return hex.chunked(2)
            .map {
                it.toInt(16).toByte()
            }
            .toByteArray()
    }
}
