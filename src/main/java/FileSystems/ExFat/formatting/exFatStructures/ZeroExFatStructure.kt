/*
 * Emits a fixed number of all-zero sectors for structures that only need blank space on the
 * device.
 */
package fileSystems.exFat.formatting.exFatStructures

import java.nio.ByteBuffer

public abstract class ZeroExFatStructure(private val __SectorCount: Int)
    : ExFatStructure() {
    override fun GetProcessedSectors(deviceSectorSize: Int): Sequence<ByteBuffer> {
        val sector = ByteBuffer.allocateDirect(deviceSectorSize)
        return sequence {
            repeat(__SectorCount) {
                // Each slice is a fresh view over the same zeroed direct buffer, so consuming one
                // view leaves the next one full.
                yield(sector.slice())
            }

        }
    }
}
