package fileSystems.exFat.formatting.exFatStructures

import common.extensions.putUInt

import java.nio.ByteBuffer

internal class ExtendedBootSector private constructor(
        val ExtendedBootCode: ByteArray,
        val ExtendedBootSignature: UInt) {
    companion object {
        fun Create(sectorSize: Int): ExtendedBootSector {
            // The 4-byte signature ends the sector (bytes 508-511 of 512); written little-endian,
            // the last two bytes are 55 AA.
            return ExtendedBootSector(ByteArray(sectorSize - 4), 0xAA550000u)
        }
    }

    fun PutInBuffer(buffer: ByteBuffer) {
        buffer.put(ExtendedBootCode)
        buffer.putUInt(ExtendedBootSignature)
    }
}
