/*
 * Lays out and writes an exFAT volume. It builds the boot sector from the parameters, then sizes
 * the allocation bitmap, up-case table and root directory in clusters. Those sizes are needed
 * before anything is written, because the root directory entries and boot sector refer to where
 * these structures land. It then writes the main boot region, the backup boot region right after
 * it, the FAT, and the three heap structures. GetSectorCountToProccess gives the sector total this
 * step reports.
 */
package fileSystems.exFat.formatting

import FileSystems.BlockDevice.ATADiskBlockDevice

import fileSystems.exFat.ExFatParams
import fileSystems.exFat.formatting.exFatStructures.AllocationBitmap
import fileSystems.exFat.formatting.exFatStructures.AllocationBitmapRootDirectoryEntry
import fileSystems.exFat.formatting.exFatStructures.BootSector
import fileSystems.exFat.formatting.exFatStructures.ExtendedBootSectorList
import fileSystems.exFat.formatting.exFatStructures.FileAllocationTable
import fileSystems.exFat.formatting.exFatStructures.IRootDirectoryEntry
import fileSystems.exFat.formatting.exFatStructures.MainBootChecksum
import fileSystems.exFat.formatting.exFatStructures.MainOEMParameters
import fileSystems.exFat.formatting.exFatStructures.MainReserved
import fileSystems.exFat.formatting.exFatStructures.RootDirectory
import fileSystems.exFat.formatting.exFatStructures.UpCaseTable
import fileSystems.exFat.formatting.exFatStructures.UpCaseTableRootDirectoryEntry
import fileSystems.exFat.formatting.exFatStructures.VolumeLabelRootDirectoryEntry

class ExFatFormatting(device: ATADiskBlockDevice, private val __ExFatParams: ExFatParams) : ExFatFormattingStep(device)
{
    companion object
    {
        // The fixed part of the total reported by GetSectorCountToProccess, added to the FAT,
        // bitmap and cluster terms.
        private const val ALWAYS_FORMATTED_SECTOR_COUNT = 36
    }

    /**
     * Built once at construction; its ClusterCount, FatOffset, FatLength and ClusterHeapOffset
     * drive every offset below, and Execute changes it before it is written.
     */
    private val __BootSector = BootSector.Create(__ExFatParams.StartSector.toULong(), __ExFatParams.SectorCount.toULong(), __ExFatParams.SectorsPerCluster)

    override fun Execute()
    {
        val allocationBitmap = AllocationBitmap(__BootSector.ClusterCount)
        val allocationBitmapClusterCount = allocationBitmap.GetClusterCount(__ExFatParams.SectorsPerCluster, __Device.sectorSize)
        val upCaseTable = UpCaseTable()
        val upCaseTableClusterCount = upCaseTable.GetClusterCount(__ExFatParams.SectorsPerCluster, __Device.sectorSize)
        // cluster numbers in the cluster heap start at 2
        val rootDirectory = RootDirectory(listOf<IRootDirectoryEntry>(VolumeLabelRootDirectoryEntry.Create(__ExFatParams.Label), AllocationBitmapRootDirectoryEntry.Create(allocationBitmap.SizeInBytes), UpCaseTableRootDirectoryEntry.Create(upCaseTable.GetChecksum(), (2 + allocationBitmapClusterCount).toUInt(), upCaseTable.SizeInBytes.toULong())), __ExFatParams.SectorsPerCluster)
        val rootDirectoryClusterCount = rootDirectory.GetClusterCount(__ExFatParams.SectorsPerCluster, __Device.sectorSize)
        // The structures sit back to back from the heap start, so they occupy the leading
        // clusters; for example 1 + 1 + 1 gives 3 clusters marked used, with the root directory at
        // index 2.
        val firstOccupiedClusterCount = allocationBitmapClusterCount + upCaseTableClusterCount + rootDirectoryClusterCount
        allocationBitmap.SetFirstOccupiedClusterCount(firstOccupiedClusterCount)
        val rootDirectoryFirstCluster = allocationBitmapClusterCount + upCaseTableClusterCount
        // This has to happen before WriteBootRegion, because the boot sector bytes and the
        // checksum are taken when the region is written.
        __BootSector.SetFirstClusterOfRootDirectory(rootDirectoryFirstCluster)
        // WriteBootRegion returns the sector just past what it wrote, so the backup copy starts
        // directly after the main region; the second call's return value is not used.
        var backupBootRegionOffsetInSectors = WriteBootRegion(__ExFatParams.StartSector)
        WriteBootRegion(backupBootRegionOffsetInSectors)
        // The FAT sits FatOffset sectors into the volume and is built from the three structures'
        // cluster counts.
        WriteStructure(__ExFatParams.StartSector + __BootSector.FatOffset.toInt(), FileAllocationTable(allocationBitmapClusterCount.toUInt(), upCaseTableClusterCount.toUInt(), rootDirectoryClusterCount.toUInt(), __BootSector.FatLength.toInt()))
        WriteStructure(ClusterToSector(0), allocationBitmap)
        WriteStructure(ClusterToSector(allocationBitmapClusterCount), upCaseTable)
        WriteStructure(ClusterToSector(rootDirectoryFirstCluster), rootDirectory)
    }

    /**
     * Writes the boot sector, extended boot sectors, OEM parameters, reserved sectors and checksum
     * back to back. Each write returns its sector count, which moves the offset forward. The
     * checksum is built from the four structures before it, so it goes last.
     */
    private fun WriteBootRegion(offsetInSectors: Long): Long
    {
        var offset = offsetInSectors
        offset += WriteStructure(offset, __BootSector)
        val extendedBootSectorList = ExtendedBootSectorList()
        offset += WriteStructure(offset, extendedBootSectorList)
        val mainOEMParameters = MainOEMParameters()
        offset += WriteStructure(offset, mainOEMParameters)
        val mainReserved = MainReserved()
        offset += WriteStructure(offset, mainReserved)
        val mainBootChecksum = MainBootChecksum.Create(__BootSector, extendedBootSectorList, mainOEMParameters, mainReserved, __Device.sectorSize)
        offset += WriteStructure(offset, mainBootChecksum)
        return offset
    }

    /**
     * Takes a zero-based index from the heap start, not an exFAT cluster number (those start at
     * 2). Example: start 2048, heap offset 4096, 8 sectors per cluster, index 3 gives 2048 + 4096
     * + 24 = 6168.
     */
    private fun ClusterToSector(clusterNumber: Int): Long
    {
        val clusterHeapOffsetInSectors = __ExFatParams.StartSector + __BootSector.ClusterHeapOffset.toLong()
        return clusterHeapOffsetInSectors + (clusterNumber * __ExFatParams.SectorsPerCluster)
    }

    /**
     * Fixed sectors plus FAT length plus bitmap sectors plus one cluster of sectors.
     */
    override fun GetSectorCountToProccess(): Long = ALWAYS_FORMATTED_SECTOR_COUNT + __BootSector.FatLength.toLong() + AllocationBitmap.GetSectorCountToFormat(__BootSector.ClusterCount, __Device.sectorSize) + __ExFatParams.SectorsPerCluster
}
