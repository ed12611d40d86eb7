/*
 * Wraps a tree category whose root entry anchors every file entry; finding and creating entries go
 * through the root by path, and file names are gathered by walking the tree below it.
 */
package imageFiles.ewf.l01.sections.categories.fileEntries

import common.fileSystems.IEntryInfo

import imageFiles.ewf.l01.sections.categories.TreeCategory

class FilesCategory(types: List<String> = TYPES) : TreeCategory<FilesCategory, FilesCategoryEntry>(types, ::FilesCategoryEntry) {
    companion object {
        val TYPES = listOf("p","n","opr","ls","ha","sha","cr","ac","wr","be","pm")

        const val ID = "entry"
    }

    init {
        rootEntry.Name = "LogicalEntries"
        rootEntry.binaryExtents = listOf()
    }
    fun FindEntry(path: String) = rootEntry.FindChild(path)
    fun CreateEntry(path: String, entryInfo: IEntryInfo) = rootEntry.CreateChild(path, entryInfo)
    /**
     * Collects from each top-level entry starting with an empty prefix, keeps only the first value
     * of each pair, and drops duplicates through the set.
     */
    fun GetFileNames() = rootEntry.entries.getAll()
        .flatMap { it.Collect("") }
        .map { it.first }
        .toSet()

    override val CategoryId = ID
}
