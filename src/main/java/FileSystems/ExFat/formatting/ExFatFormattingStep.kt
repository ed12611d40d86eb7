/*
 * Base for formatting steps, which implement Execute and report a sector count, and write
 * structures through WriteStructure.
 */
package fileSystems.exFat.formatting

import FileSystems.BlockDevice.ATADiskBlockDevice

abstract class ExFatFormattingStep(protected val __Device: ATADiskBlockDevice)
{
    /**
     * Writes each sector buffer at byte offset (offset + i) × sectorSize and returns how many were
     * written.
     */
    protected fun WriteStructure(offsetInSectors: Long, structure: Structure): Int
    {
        var sectorsWritten = 0
        structure.GetProcessedSectors(__Device.sectorSize).forEach {
            __Device.write((offsetInSectors + sectorsWritten) * __Device.sectorSize, it)
            ++sectorsWritten
        }
        return sectorsWritten
    }

    abstract fun Execute()

    abstract fun GetSectorCountToProccess(): Long
}
