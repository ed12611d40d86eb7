/*
 * Wraps a file entry and its single-extent data source as a writable file that also takes hashes.
 * Reads, writes, size and alignment go straight to the data source. Writes and stored hashes mark
 * the file dirty, and only close copies the data source's size and extent into the entry, so close
 * must come after the last write.
 */
package imageFiles.ewf.l01

import common.DigestType
import common.dataSources.IWritableDataSourceHashSaver

import imageFiles.ewf.l01.sections.categories.fileEntries.FilesCategoryEntry

import java.nio.ByteBuffer

class L01LogicalFile(
    entry: FilesCategoryEntry,
    private val ds: SingleExtentDataSource,
) : LogicalEntry(entry), IWritableDataSourceHashSaver, IWithAlignment {
    private var isDirty = false

    private val supportedHashesType = listOf(DigestType.MD5, DigestType.SHA1)
    override val IsClosed: Boolean get() = ds.IsClosed

    override fun AlignmentOverflowInBytes(): Int {
        return ds.AlignmentOverflowInBytes()
    }

    override fun getAlignmentInBytes(): Int {
        return ds.getAlignmentInBytes()
    }

    fun Read(dstBuffer: ByteBuffer, offset: Long): Int {
        return ds.Read(dstBuffer, offset)
    }

    @Synchronized
    override fun SetHashes(hashes: List<Pair<DigestType, String>>) {
        // Only MD5 and SHA1 are stored; other digest types are ignored, and for each type the
        // first matching pair wins.
        supportedHashesType.forEach { hashType ->
            val hash = hashes.find { it.first == hashType }
            if (hash != null) {
                if (hashType == DigestType.MD5) __Entry.Md5 = hash.second
                if (hashType == DigestType.SHA1) __Entry.Sha1 = hash.second
                isDirty = true
            }
        }
    }

    override fun Write(srcBuffer: ByteBuffer, offset: Long): Int {
        isDirty = true
        return ds.Write(srcBuffer, offset)
    }

    override fun Size(): Long {
        return ds.Size()
    }

    override fun Flush() {
        return ds.Flush()
    }

    override fun close() {
        ds.close()
        // The entry's extents are replaced by this one extent, even if it had several before.
        if (isDirty) {
            __Entry.Size = ds.Size()
            __Entry.binaryExtents = listOf(ds.extent)
        }
    }
}
