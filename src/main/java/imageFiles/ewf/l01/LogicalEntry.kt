/*
 * Base class holding the file-tree entry that a logical object represents.
 */
package imageFiles.ewf.l01

import imageFiles.ewf.l01.sections.categories.fileEntries.FilesCategoryEntry

abstract class LogicalEntry(internal val __Entry: FilesCategoryEntry)
