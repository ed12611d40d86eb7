/*
 * Models one node of a file tree in an L01 files category, with each attribute held in a delegated
 * property keyed by a short tag and, for some, a default. CreateChild splits a slash-separated
 * path, walks to the parent with FindChild and adds or reuses the leaf through CreateOrOpenEntry,
 * so parent directories must be created first. Collect walks the subtree back out as path and
 * entry pairs, and RemoveChild and OptimizeEntryData pass through to the inherited entries
 * collection.
 */
package imageFiles.ewf.l01.sections.categories.fileEntries

import common.CurrentUnixSeconds
import common.fileSystems.IEntryInfo
import imageFiles.ewf.EwfUuid
import imageFiles.ewf.l01.exceptions.L01Exception
import imageFiles.ewf.l01.sections.categories.TreeCategory
import imageFiles.ewf.l01.sections.categories.TreeEntry

@Suppress("PropertyName")
class FilesCategoryEntry(types: List<String>) : TreeEntry<FilesCategoryEntry>(types, { FilesCategoryEntry(it) }) {
    companion object {
        /**
         * Default for the long fields below that marks a value as not set.
         */
        private const val NOT_SET_LONG_VALUE: Long = -1
    }

    override val FirstLineUnknown: String = "26"

    var Name: String by string("n")   //= 0
    var Id: String by string("mid", EwfUuid())  //= 1
    var Flags: String by string("opr")  //= 2
    var Size: Long? by long("ls")   //= 3
    var Md5: String by string("ha", TreeCategory.MD5_NOT_SET_CHECKSUM)   //= 4
    var Sha1: String by string("sha", TreeCategory.SHA1_NOT_SET_CHECKSUM)   //= 5
    var CreationTimestamp: String by string("cr")    //= 6
    var AccessTimestamp: String by string("ac")     //= 7
    var WrittenTimestamp: String by string("wr")    //= 8
    var AcquisitionDateTime: String by string("aq", CurrentUnixSeconds().toString())    //= 9
    var PermissionsGroupIndex: Long? by long("pm", NOT_SET_LONG_VALUE)   //= 10
    var SourceIdentifier: Long? by long("src", 2)    //= 11
    var SubjectIdentifier: Long? by long("sub", NOT_SET_LONG_VALUE)    //= 12
    var binaryExtents: List<BinaryExtent> by extents("be")  //= 13

    // Recurses one level per call: for "a/b/c" the parent "a/b" is found from this node and "c" is
    // created under b. A path with no slash, or only a leading one such as "/a", is handled here
    // directly. Throws L01Exception when an intermediate directory is absent.
    fun CreateChild(absolutePath: String, entryInfo: IEntryInfo): FilesCategoryEntry {
        val parentDirectory = absolutePath.substringBeforeLast("/", "")
        if (parentDirectory.isEmpty())
            return CreateOrOpenEntry(absolutePath, entryInfo)

        val lastChild = FindChild(parentDirectory) ?: throw L01Exception("Some entries missing on path: $parentDirectory")
        return lastChild.CreateChild(absolutePath.substringAfterLast('/'), entryInfo)
    }

    // Empty segments are skipped, so "" or "/" returns this node; once a level has no match the
    // result stays null to the end.
    fun FindChild(path: String): FilesCategoryEntry? = path.splitToSequence("/")
        .filter { it.isNotEmpty() }
        .run {
            var current: FilesCategoryEntry? = this@FilesCategoryEntry
            for (levelName in this) {
                current = current?.run { entries?.FindBy { it.Name == levelName } }
            }

            current
        }

    private fun CreateOrOpenEntry(path: String, entryInfo: IEntryInfo): FilesCategoryEntry {
        val entryName = path.substringAfterLast('/')
        // Only directories are reused by name, so adding the same file name twice appends two
        // entries.
        if (entryInfo.IsDirectory) {
            var existingEntry = entries.FindBy { it.Name == entryName }
            if (existingEntry != null)
                return existingEntry
        }

        val file = FilesCategoryEntry(__Types)

        with(file) {
            Name = entryName
            CreationTimestamp = entryInfo.CreateDateTime.toString()
            AccessTimestamp = entryInfo.AccessDateTime.toString()
            WrittenTimestamp = entryInfo.ModifyDateTime.toString()
            Flags = FilesEntryFlag.File.toString()
            IsParent = if (entryInfo.IsDirectory) FilesCategoryEntryType.Directory.IsParent else FilesCategoryEntryType.File.IsParent
        }

        entries.Add(file)
        return file
    }

    fun Collect(parent: String): Sequence<Pair<String, FilesCategoryEntry>> = sequence {
        // Pre-order walk: called with "" on an entry named r with child x, it yields "/r" then
        // "/r/x".
        val thisName = "$parent/$Name"
        yield(Pair(thisName, this@FilesCategoryEntry))
        for (child in entries.getAll()) {
            yieldAll(child.Collect(thisName))
        }
    }

    fun RemoveChild(entry: FilesCategoryEntry) {
        entries.Remove(entry)
    }

    fun OptimizeEntryData() {
        entries.OptimizeEntries()
    }
}
