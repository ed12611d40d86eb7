package imageFiles.ewf.l01.sections.categories

import common.DigestType

abstract class TreeCategory<TCategory : ICategory, TEntry : TreeEntry<TEntry>>(
        val Types : List<String>,
        createEntry:(List<String>)-> TEntry
    ) : ICategory
{


    public var Unknown : String = "1"
    public val RootEntry : TEntry = createEntry(Types).apply { this.setIsParent("1") }
    public val entriesCount : Int
        get() = this.RootEntry.getEntries().size

    override fun Initialize(lines: Iterator<String>) {
        this.RootEntry.Initialize(lines)
    }

    // Output order is category id, then the count and Unknown line, then the tab-joined types,
    // then the root entry's lines.
    override fun Serialize(): Sequence<String> {
        return sequence {
            yield(this@TreeCategory.categoryId)
            yield("${this@TreeCategory.entriesCount}\t${this@TreeCategory.Unknown}")
            yield(this@TreeCategory.Types.joinToString("\t"))
            yieldAll(this@TreeCategory.RootEntry.Serialize())
        }
    }

    companion object {
        /**
         * Zero-filled strings as long as the digest's string form, meaning no checksum is set.
         */
        val MD5_NOT_SET_CHECKSUM = "0".repeat(DigestType.MD5.getStringChecksumLength())
        val SHA1_NOT_SET_CHECKSUM = "0".repeat(DigestType.SHA1.getStringChecksumLength())

    }
}
