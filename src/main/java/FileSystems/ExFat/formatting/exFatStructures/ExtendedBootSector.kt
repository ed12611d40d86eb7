package fileSystems.exFat.formatting.exFatStructures

import common.extensions.putUInt

import java.nio.ByteBuffer

internal class ExtendedBootSector private constructor(
        val ExtendedBootCode: ByteArray,
        val ExtendedBootSignature: UInt) {
    companion object {
        fun Create(): ExtendedBootSector {
            // 508 bytes plus the 4-byte signature make 512; written little-endian, the last two
            // bytes are 55 AA.
            return ExtendedBootSector(ByteArray(508), 0xAA550000u)
        }
    }

    fun PutInBuffer(buffer: ByteBuffer) {
        buffer.put(ExtendedBootCode)
        buffer.putUInt(ExtendedBootSignature)
    }
}
