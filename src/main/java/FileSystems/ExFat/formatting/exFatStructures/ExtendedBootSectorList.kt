/*
 * Produces the eight identical extended boot sectors. One sector buffer is filled once, and each
 * yield hands out a slice that shares its bytes, so writing into one changes all of them.
 */
package fileSystems.exFat.formatting.exFatStructures

import java.nio.ByteBuffer

class ExtendedBootSectorList : ExFatStructure() {
    companion object {
        const val EXTENDED_BOOT_SECTOR_COUNT = 8
    }

    override fun GetProcessedSectors(deviceSectorSize: Int): Sequence<ByteBuffer> {
        val sector = AllocateBuffer(deviceSectorSize) {
            ExtendedBootSector.Create(deviceSectorSize).PutInBuffer(it)
        }

        return sequence {
            repeat(EXTENDED_BOOT_SECTOR_COUNT) {
                yield(sector.slice())
            }
        }
    }
}
