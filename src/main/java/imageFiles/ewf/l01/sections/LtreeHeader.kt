/*
 * Models a fixed 48-byte header made of a 16-byte hash, a 64-bit data size, a 32-bit unsigned
 * checksum and 20 trailing bytes. Parse reads those fields in that order from a little-endian
 * buffer. It then recomputes an Adler-32 over the header re-serialized with the checksum zeroed
 * and rejects a mismatch. WithChecksum uses the same zero-then-hash step to fill in the field when
 * a header is built.
 */
package imageFiles.ewf.l01.sections

import common.extensions.getSubBuffer
import common.getUInt
import common.extensions.putUInt
import imageFiles.ewf.exceptions.internal.EWFChecksumException
import imageFiles.ewf.sections.EWFSection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Adler32

data class LtreeHeader(
    val IntegrityHash: ByteBuffer,
    val DataSize: Long,
    val Checksum: Long,
    val Unknown: ByteBuffer,
) {

    constructor() : this(
        IntegrityHash = EWFSection.AllocateZeros(MD5_SIZE),
        DataSize = 0,
        Checksum = 0,
        Unknown = EWFSection.AllocateZeros(UNKNOWN_SIZE))

    /**
     * The stored checksum is zeroed before hashing so its old value never feeds into the new one.
     */
    fun WithChecksum(): LtreeHeader {
        val checksum = Adler32()
        val copy = this.copy(Checksum = 0)
        checksum.update(copy.Serialize())
        return this.copy(Checksum = checksum.value)
    }

    fun Serialize(): ByteBuffer {
        // clear rewinds both buffers so slice copies them from their first byte, whatever was read
        // from them before.
        IntegrityHash.clear()
        Unknown.clear()
        return EWFSection.AllocateZeros(SIZE)
            .put(IntegrityHash.slice())
            .putLong(DataSize)
            .putUInt(Checksum.toUInt())
            .put(Unknown.slice())
            .clear() as ByteBuffer
    }

    companion object {
        const val SIZE = 48
        private const val MD5_SIZE = 16
        private const val UNKNOWN_SIZE = 20

        fun Parse(byteBuffer: ByteBuffer): LtreeHeader {
            require(byteBuffer.order() == ByteOrder.LITTLE_ENDIAN)
            // 16 + 8 + 4 + 20 = 48 bytes are consumed, which advances the caller's buffer past the
            // header.
            require(byteBuffer.remaining() >= SIZE)
            val integrityHash = byteBuffer.getSubBuffer(length = MD5_SIZE)
            val dataSize = byteBuffer.getLong()
            // Long keeps the unsigned value, so 0xFFFFFFFF reads as 4294967295 rather than -1.
            val checksum = byteBuffer.getUInt().toLong()
            val ltreeHeader = LtreeHeader(
                IntegrityHash = integrityHash,
                DataSize = dataSize,
                Checksum = checksum,
                Unknown = byteBuffer.getSubBuffer(length = UNKNOWN_SIZE))
            ValidateChecksum(ltreeHeader, byteBuffer)
            return ltreeHeader
        }

        private fun ValidateChecksum(
            ltreeHeader: LtreeHeader,
            originalByteBuffer: ByteBuffer,
        ) {
            val checksum = Adler32()
            val header = ltreeHeader.copy(Checksum = 0)
            checksum.update(header.Serialize())
            val ltreeHeaderChecksum = ltreeHeader.Checksum
            if (checksum.value != ltreeHeaderChecksum) {
                throw EWFChecksumException(0, originalByteBuffer)
            }
        }
    }
}
