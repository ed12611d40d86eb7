/*
 * Separates file entries from directory entries by the IsParent text each one carries.
 */
package imageFiles.ewf.l01.sections.categories.fileEntries

enum class FilesCategoryEntryType(internal val IsParent: String) {
    File(""), Directory("1");
}
