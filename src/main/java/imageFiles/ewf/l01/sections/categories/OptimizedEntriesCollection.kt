/*
 * Keeps a list of tree entries that can be packed into merged serialized blocks to save memory,
 * and unpacks them again when they are needed. Entries live either in the live list or as merged
 * SerializedEntry blocks with a separate count. OptimizeEntries moves everything into the blocks.
 * FindBy, getAll and DeserializeOptimized rebuild entries from the blocks through the factory and
 * put them back in front of the live list.
 */
package imageFiles.ewf.l01.sections.categories

import imageFiles.ewf.l01.sections.categories.serialized.SerializedEntry

class OptimizedEntriesCollection<TEntry : TreeEntry<TEntry>>(
    private val __Types: List<@JvmSuppressWildcards String>,
    private val __CreateEntry: (List<@JvmSuppressWildcards String>) -> TEntry
){
    private val __Entries: MutableList<TEntry> = ArrayList()
    private var __OptimizedSerializedSize: Int = 0
    private val __OptimizedSerializedCompressedEntries: MutableList<SerializedEntry> = ArrayList()

    /**
     * Counts packed entries without unpacking them, e.g. 3 packed plus 2 added later gives 5.
     */
    val size: Int
        get() = __Entries.size + __OptimizedSerializedSize

    fun GetSerializedEntries(): Sequence<SerializedEntry>
    {
        return sequence {
            // Live entries are emitted first and the packed blocks after them.
            this@OptimizedEntriesCollection.__Entries.forEach { entry -> yieldAll(entry.SerializeToBytes()) }
            yieldAll(this@OptimizedEntriesCollection.__OptimizedSerializedCompressedEntries)
        }
    }


    fun Add(entry: TEntry)
    {
        this.__Entries.add(entry)
    }

    fun OptimizeEntries()
    {
        if(this.__Entries.isEmpty()) return

        // Earlier packed entries are unpacked first, so the new merge covers both old and new
        // entries.
        this.DeserializeOptimized()
        this.__OptimizedSerializedCompressedEntries.clear()

        this.__OptimizedSerializedCompressedEntries.addAll(
            with(SerializedEntry) { this@OptimizedEntriesCollection.__Entries.asSequence().flatMap { e -> e.SerializeToBytes() }.Merge() }
        )
        // The count is saved before the live list is cleared, because the merged blocks do not
        // record how many entries they hold.
        this.__OptimizedSerializedSize = this.__Entries.size
        this.__Entries.clear()
    }
    fun FindBy(predicate: (TEntry) -> Boolean) : TEntry?
    {
        val find = this.__Entries.firstOrNull(predicate)
        if(find != null) return find

        val count = this.__OptimizedSerializedSize
        // For example, with 3 packed entries and no live match, the 3 are unpacked to indices 0 to
        // 2, so take(3) checks only them.
        this.DeserializeOptimized()

        // Restored entries are placed at the front, so only those still need checking
        return this.__Entries.take(count).firstOrNull(predicate)
    }

    private fun DeserializeOptimized()
    {
        if(this.__OptimizedSerializedSize > 0)
        {
            val entries = ArrayList<TEntry>()
            // Lines are read lazily across all blocks, and each DeserializeEntry takes as many
            // lines as its entry's Initialize reads.
            val lines = this.__OptimizedSerializedCompressedEntries.asSequence().flatMap { e -> e.Deserialize() }.iterator()
            while(lines.hasNext())
            {
                entries.add(this.DeserializeEntry(lines))
            }
            this.__OptimizedSerializedCompressedEntries.clear()
            this.__OptimizedSerializedSize = 0
            // Inserting at index 0 puts restored entries ahead of those added after optimizing.
            this.__Entries.addAll(0, entries)
        }
    }
    fun getAll(): Sequence<TEntry>
    {
        return sequence {
            // Unpacking happens when iteration starts, not when getAll is called.
            this@OptimizedEntriesCollection.DeserializeOptimized()
            yieldAll(this@OptimizedEntriesCollection.__Entries)
        }
    }

    private fun DeserializeEntry(lines: Iterator<String>) : TEntry
    {
        val entry = this.__CreateEntry(this.__Types)
        entry.Initialize(lines)

        return entry
    }


    fun Serialize() : Sequence<String>
    {
        return sequence {
            for (entry in this@OptimizedEntriesCollection.__Entries) {
                yieldAll(entry.Serialize())
            }
            if (this@OptimizedEntriesCollection.__OptimizedSerializedCompressedEntries.isEmpty()) return@sequence
            for (compressEntry in this@OptimizedEntriesCollection.__OptimizedSerializedCompressedEntries) {
                yieldAll(compressEntry.Deserialize())
            }
        }
    }


    fun Remove(entry: TEntry)
    {
        this.__Entries.remove(entry)
    }




}
