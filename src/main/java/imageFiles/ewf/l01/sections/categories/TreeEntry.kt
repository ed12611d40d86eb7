/*
 * Parses and writes a tree of tab-separated records. Each node takes its two header lines from a
 * shared iterator, then builds its children from that same iterator, so the lines must appear
 * depth-first. Serialization emits the same layout, as text or as byte entries.
 */
package imageFiles.ewf.l01.sections.categories

import imageFiles.ewf.l01.sections.categories.serialized.SerializedEntry

abstract class TreeEntry<TEntry : TreeEntry<TEntry>>(
    types: List<String>,
    val CreateEntry: (List<String>) -> TEntry
) : MapBackedObject(types) {
    var IsParent: String by string("p")

    protected abstract val FirstLineUnknown: String

    val entries: OptimizedEntriesCollection<TEntry> by lazy {
        OptimizedEntriesCollection(__Types, CreateEntry)
    }

    override fun Initialize(lines: Iterator<String>) {
        // The first line ends with the child count, the second holds one tab-separated value per type
        val firstLine = lines.next()
        val matching = lines.next()
        // A first line such as "a\tb\t3" gives 3 children; a non-numeric last field throws
        // NumberFormatException.
        val num: Int = firstLine.split('\t').last().toInt()
        // zip stops at the shorter list, so any surplus values or types are dropped.
        __Data.putAll(__Types.zip(matching.split('\t')))
        for (i in 0 until num) {
            val entry: TEntry = CreateEntry(__Types)
            entry.Initialize(lines)
            entries.Add(entry)
        }

        if (entries.size > 0) {
            entries.OptimizeEntries()
        }
    }

    private fun SerializeCommon(): Sequence<String> = sequence {
        // Initialize reads this count back as the last field of the first line.
        val firstLine = FirstLineUnknown + "\t" + entries.size
        yield(firstLine)
        yield(__Types.joinToString("\t") { name: String -> __Data[name] ?: "" })
    }

    fun Serialize(): Sequence<String> = sequence {
        yieldAll(SerializeCommon())
        yieldAll(entries.Serialize())
    }

    fun SerializeToBytes(): Sequence<SerializedEntry> = sequence {
        yieldAll(SerializeCommon()
            .map { SerializedEntry.FromString(it) })
        yieldAll(entries.GetSerializedEntries())
    }
}
