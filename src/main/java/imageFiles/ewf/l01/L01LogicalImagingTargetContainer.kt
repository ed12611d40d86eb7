/*
 * A directory in the L01 file tree; every file and directory it hands out shares its data source
 * and tree section. OpenFile, OpenDirectory and CreateDirectory resolve paths through the tree's
 * file entries, while CreateFile adds a child under this directory's own entry. Closing calls
 * OptimizeEntryData on the entry.
 */
package imageFiles.ewf.l01

import common.dataSources.IDataSource
import common.dataSources.IWritableDataSourceHashSaver
import common.fileSystems.IEntryInfo

import imageFiles.ewf.l01.exceptions.L01Exception
import imageFiles.ewf.l01.sections.EWFLtreeSection
import imageFiles.ewf.l01.sections.categories.fileEntries.FilesCategoryEntry

class L01LogicalImagingTargetContainer(
    entry: FilesCategoryEntry,
    private val dataSource: IDataSource,
    private val lTree: EWFLtreeSection,
) : LogicalEntry(entry), ILogicalImagingTargetContainer {

    override fun OpenFile(path: String): L01LogicalFile {
        val fileEntry = lTree.data.fileEntries.FindEntry(path) ?: throw L01Exception("File $path not found")
        val extent = fileEntry.binaryExtents.firstOrNull()
        // Only the first extent is used; a missing or empty one gives a data source that starts at
        // the current end of the shared source.
        return L01LogicalFile(fileEntry, SingleExtentDataSource(dataSource, extent.takeIf { it != null && it.size > 0 }))
    }

    override fun RemoveChild(entry: IWritableDataSourceHashSaver) {
        // The entry is removed from the directory that holds it, this container or one below it.
        val child = (entry as LogicalEntry).__Entry
        (sequenceOf(__Entry) + __Entry.entries.getAll().flatMap { it.Collect("") }.map { it.second })
            .firstOrNull { it.entries.FindBy { e -> e === child } != null }
            ?.RemoveChild(child)
    }

    override fun CreateDirectory(path: String, entryInfo: IEntryInfo): L01LogicalImagingTargetContainer {
        val entry = lTree.data.fileEntries.CreateEntry(path, entryInfo)
        return L01LogicalImagingTargetContainer(entry, dataSource, lTree)
    }

    @Throws(L01Exception::class)
    override fun OpenDirectory(path: String): L01LogicalImagingTargetContainer {
        val dirEntry = lTree.data.fileEntries.FindEntry(path) ?: throw L01Exception("File $path not found")
        return L01LogicalImagingTargetContainer(dirEntry, dataSource, lTree)
    }

    override fun CreateFile(path: String, entryInfo: IEntryInfo): L01LogicalFile {
        // The new file starts empty at the data source's end as it stands now.
        return L01LogicalFile(__Entry.CreateChild(path, entryInfo), SingleExtentDataSource(dataSource))
    }

    override fun close() {
        __Entry.OptimizeEntryData()
    }
}
