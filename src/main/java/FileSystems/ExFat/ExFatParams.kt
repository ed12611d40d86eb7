/*
 * Holds the volume's start sector, sector count, sectors per cluster and label, all fixed at
 * construction and never changed.
 */
package fileSystems.exFat

class ExFatParams
{
    constructor(StartSector: Long, SectorCount: Long, SectorsPerCluster: Int, Label: String)
    {
        this.StartSector = StartSector
        this.SectorCount = SectorCount
        this.SectorsPerCluster = SectorsPerCluster
        this.Label = Label
    }

    val StartSector: Long

    val SectorCount: Long

    val SectorsPerCluster: Int

    val Label: String
}
