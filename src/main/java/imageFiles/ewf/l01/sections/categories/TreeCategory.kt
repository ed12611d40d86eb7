/*
 * Writes a category as a header and then its root entry's tree. The header has the category id,
 * then the entry count and Unknown separated by a tab, then the type names joined by tabs.
 */
package imageFiles.ewf.l01.sections.categories

import common.DigestType

abstract class TreeCategory<TCategory : ICategory, TEntry : TreeEntry<TEntry>>(
        val Types : List<String>,
        createEntry:(List<String>)-> TEntry
    ) : ICategory
{


    public var Unknown : String = "1"
    // The root is created through the factory with the category's Types and marked with IsParent
    // "1".
    public val rootEntry : TEntry = createEntry(Types).apply { this.IsParent = "1" }
    public val entriesCount : Int
        get() = this.rootEntry.entries.size

    // Only the root entry reads from the iterator here, and the header lines that Serialize writes
    // are not read.
    override fun Initialize(lines: Iterator<String>) {
        this.rootEntry.Initialize(lines)
    }

    override fun Serialize(): Sequence<String> {
        return sequence {
            yield(this@TreeCategory.CategoryId)
            yield("${this@TreeCategory.entriesCount}\t${this@TreeCategory.Unknown}")
            yield(this@TreeCategory.Types.joinToString("\t"))
            yieldAll(this@TreeCategory.rootEntry.Serialize())
        }
    }

    companion object {
        /**
         * Strings of zeros as long as each digest type's string checksum.
         */
        val MD5_NOT_SET_CHECKSUM = "0".repeat(DigestType.MD5.StringChecksumLength)
        val SHA1_NOT_SET_CHECKSUM = "0".repeat(DigestType.SHA1.StringChecksumLength)

    }
}
