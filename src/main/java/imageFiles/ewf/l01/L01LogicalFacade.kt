/*
 * Opens the L01 file tree over one data source and, on close, records the data size and zero-pads
 * the source to a whole sector.
 */
package imageFiles.ewf.l01

import common.dataSources.IDataSource

import imageFiles.ewf.l01.sections.EWFLtreeSection
import imageFiles.ewf.sections.EWFSection

class L01LogicalFacade(
    private val bytesPerSectorInVolumeSection: Int,
    private val dataSource: IDataSource,
    private val lTree: EWFLtreeSection
) :
    ILogicalFacade, AutoCloseable {

    override fun GetRootDirectory(): L01LogicalImagingTargetContainer {
        return L01LogicalImagingTargetContainer(lTree.data.fileEntries.rootEntry, dataSource, lTree)
    }

    override fun close() {
        // TotalBytes holds the size before padding.
        lTree.data.records.TotalBytes = dataSource.Size()
        // Pad the data source with zeros up to a whole sector.
        val toPad = bytesPerSectorInVolumeSection - dataSource.Size() % bytesPerSectorInVolumeSection
        // Example: with 512-byte sectors and size 1000, toPad is 24; at an exact multiple toPad
        // equals the sector size and nothing is written.
        if (toPad < bytesPerSectorInVolumeSection) {
            dataSource.Write(EWFSection.AllocateZeros(toPad.toInt()), dataSource.Size())
        }
    }
}
