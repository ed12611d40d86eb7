/*
 * Computes the exFAT boot checksum over the boot sector, extended boot sectors, OEM parameters and
 * reserved sector, in that order. It emits one sector filled with repeated copies of the result.
 * Reading the input buffers moves their positions to the end.
 */
package fileSystems.exFat.formatting.exFatStructures

import common.getUByte
import common.extensions.putUInt
import java.nio.ByteBuffer

class MainBootChecksum private constructor(private val __Checksum: UInt) : ExFatStructure() {
    companion object {
        private fun CalculateExFatChecksum(sectors: Sequence<ByteBuffer>): UInt {
            var checksum = 0u
            checksum = 0u
            sectors.forEachIndexed { sectorIndex, sector ->
                while (sector.hasRemaining()) {
                    val position = sector.position()
                    // Bytes 106, 107 and 112 of sector 0 (VolumeFlags and PercentInUse) are read
                    // but excluded, as the exFAT checksum requires.
                    val skipByte = (sectorIndex == 0) && (position == 106 || position == 107 || position == 112)
                    if (skipByte) {
                        sector.getUByte()
                        continue
                    }
                    // Rotates right by one, then adds the byte, wrapping mod 2^32: a checksum of 3
                    // plus byte 5 gives 0x80000006.
                    checksum = ((checksum and 1u) * 0x80000000u) + (checksum shr 1) + sector.getUByte().toUInt()
                }
            }
            return checksum
        }

        fun Create(
            exFatBootSector: BootSector,
            extendedExFatBootSectorList: ExtendedBootSectorList,
            mainOEMParameters: MainOEMParameters,
            mainReserved: MainReserved,
            deviceSectorSize: Int): MainBootChecksum {
            val sourcesToCalculateChecksum =
                exFatBootSector.GetProcessedSectors(deviceSectorSize) +
                        extendedExFatBootSectorList.GetProcessedSectors(deviceSectorSize) +
                        mainOEMParameters.GetProcessedSectors(deviceSectorSize) +
                        mainReserved.GetProcessedSectors(deviceSectorSize)
            return MainBootChecksum(CalculateExFatChecksum(sourcesToCalculateChecksum))
        }
    }

    /**
     * A 512-byte sector holds 128 copies of the checksum.
     */
    override fun GetProcessedSectors(deviceSectorSize: Int) =
        sequenceOf(
            AllocateBuffer(deviceSectorSize) { buffer ->
                while (buffer.hasRemaining()) {
                    buffer.putUInt(__Checksum)
                }
            })
}
