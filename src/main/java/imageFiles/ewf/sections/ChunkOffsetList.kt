/*
 * Holds one table's list of 32-bit chunk offsets, which either starts empty in memory or is read
 * lazily from a checksummed table at a file offset. Reads, writes and WithAll all go through
 * GetOrReread, which loads the table whenever the cached list is null. TryClose drops the cache so
 * it can be reread later, but only once a table offset is known and no Freeze action is running.
 * Write serializes the header and body and records the offset, so the list can be released
 * afterwards.
 */
package imageFiles.ewf.sections

import it.unimi.dsi.fastutil.ints.IntArrayList

import common.ICachedEntry
import common.extensions.uInt
import common.extensions.skip

import imageFiles.ewf.data.AllocateReadWithChecksum
import imageFiles.ewf.data.EWFFileIo
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException

class ChunkOffsetList(
        private val __Io: EWFFileIo,
        private var __TableOffset: Long?
) : ICachedEntry {

    /**
     * Null means the offsets must be read from the table; an empty list means there is no table
     * yet.
     */
    private var __ChunksOffsets: IntArrayList? = if (__TableOffset == null) IntArrayList() else null

    /**
     * Set only while a Freeze action runs, so that TryClose keeps the loaded offsets.
     */
    @Volatile
    private var __IsFrozen = false

    val numberOfChunks: Int
        get() {
            return GetOrReread().size
        }

    /**
     * Synchronized, so that concurrent first accesses read the table only once.
     */
    @Synchronized
    private fun GetOrReread(): IntArrayList {
        if(__ChunksOffsets == null){
            __ChunksOffsets = IntArrayList.wrap(Read())
        }
        return __ChunksOffsets ?: throw IllegalStateException("GetOrReread failed. __ChunksOffsets is not initialized")
    }

    private fun Read(): IntArray {
        // The third value is the number of bytes the header consumed; the body starts right after
        // it.
        val (numberOfChunks, _, read) = ReadTableMetadata()
        var wholeRead = read
        // Four bytes per offset plus four more; for example, 1000 chunks give 4004. The Long
        // product keeps the size check from overflowing.
        val tableBodySize = numberOfChunks.toLong() * 4 + 4
        if (numberOfChunks < 0 || tableBodySize > Int.MAX_VALUE) {
            throw EWFIllegalStateException("table body size $tableBodySize exceeds Int.MAX_VALUE")
        }
        val tableBody = __Io.AllocateReadWithChecksum(tableBodySize.toInt(), __TableOffset!! + read)
        if (tableBody.remaining() < numberOfChunks.toLong() * 4) {
            throw EWFIllegalStateException("table body is shorter than $numberOfChunks chunk offsets")
        }
        val chunkOffsets = IntArray(numberOfChunks)

        for (i in 0 until numberOfChunks) {
            // Each offset is read in the buffer's byte order.
            chunkOffsets[i] = tableBody.int
            wholeRead += 4
        }
        wholeRead += 4 // consume sector checksum
        return chunkOffsets
    }

    operator fun get(index: Int): Int {
        return GetOrReread().getInt(index)
    }

    operator fun set(index: Int, value: Int) {
        GetOrReread().set(index, value)
    }

    /**
     * If the offsets were not loaded before the call, they are released again afterwards, so a
     * one-off pass does not leave the table cached.
     */
    @Synchronized
    fun <T> WithAll(action: (IntArrayList) -> T): T {
        val isClosed = __ChunksOffsets == null
        try {
            return action(GetOrReread())
        } finally {
            if(isClosed){
                TryClose()
            }
        }
    }

    @Synchronized
    fun Add(value: Int) {
        if(__ChunksOffsets == null){
            __ChunksOffsets = IntArrayList()
        }
        __ChunksOffsets?.add(value) ?: throw IllegalStateException("__ChunksOffsets is not initialized")
    }

    /**
     * Returns the chunk count, the base offset and the bytes read, where the bytes read are the
     * buffer capacity plus four. The count is read unsigned and rejected above Int.MAX_VALUE.
     */
    fun ReadTableMetadata(): Triple<Int, Long, Int> {
        if (__TableOffset == null) {
            throw IllegalStateException("Cannot read table if __TableOffset is not initialized")
        }
        val tableHeaderBuffer = __Io.AllocateReadWithChecksum(24, __TableOffset!!)
        var read = 4 + tableHeaderBuffer.capacity()

        var numberOfChunks = tableHeaderBuffer.uInt
        tableHeaderBuffer.skip(4) // unknown
        var baseOffset = tableHeaderBuffer.long
        if(numberOfChunks.toLong()>Int.MAX_VALUE){
            throw EWFIllegalStateException("number of chnunks > Int.MAX_VALUE")
        }
        return Triple(numberOfChunks.toInt(), baseOffset, read)
    }

    /**
     * Writes a 20-byte header (count, four zero bytes, base offset) and then the body, each with a
     * checksum. Returns the total number of bytes written.
     */
    fun Write(tableOffset: Long, baseOffset: Long): Int {
        if(__ChunksOffsets == null){
            __ChunksOffsets = IntArrayList()
        }
        val chunkOffsets = __ChunksOffsets ?: throw IllegalStateException("__ChunksOffsets is not initialized")
        __TableOffset = tableOffset

        val tableHeader = EWFSection.AllocateZeros(20)// 4 + 4 + 8 + 4 = 20
        tableHeader.apply{
            putInt(numberOfChunks)
            skip(4)
            putLong(baseOffset)
        }
        // Resets the position to zero so the whole header is written.
        tableHeader.clear()
        val tableLength = __Io.WriteWithChecksum(tableHeader, tableOffset)

        // An empty list writes only the header.
        if(numberOfChunks>0){
            val tableBody = EWFSection.AllocateZeros(numberOfChunks * 4)
            for(chunkOffsetIndex in 0 until numberOfChunks){
                tableBody.putInt(chunkOffsets.getInt(chunkOffsetIndex))
            }
            tableBody.clear()
            return tableLength + __Io.WriteWithChecksum(tableBody, tableOffset + tableLength)
        }
        return tableLength
    }
    /**
     * Returns true only when the cache was dropped. A list without a table offset could not be
     * reread, so it is kept.
     */
    override fun TryClose(): Boolean {
        if(__IsFrozen || __TableOffset==null){
            return false
        }
        return true.also { __ChunksOffsets = null }
    }

    /**
     * Blocks TryClose while the action runs and clears the flag even if the action throws.
     */
    override fun <T> Freeze(action: () -> T): T {
        __IsFrozen = true
        try {
            return action()
        } finally {
            __IsFrozen = false
        }
    }

    /**
     * Copies the source list, so later changes to either one do not affect the other. A released
     * source leaves this list null, and it is then reread from its own table.
     */
    fun LoadFrom(list:ChunkOffsetList){
        __ChunksOffsets = list.__ChunksOffsets?.let { IntArrayList(it) }
    }

}
