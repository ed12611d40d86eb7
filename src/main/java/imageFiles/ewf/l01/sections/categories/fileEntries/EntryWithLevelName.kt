/*
 * Predicate that accepts a files-category entry whose Name equals the given string.
 */
package imageFiles.ewf.l01.sections.categories.fileEntries

private class EntryWithLevelName(private val levelName: String) : (FilesCategoryEntry) -> Boolean {
    override operator fun invoke(it: FilesCategoryEntry): Boolean = it.Name == levelName
}
