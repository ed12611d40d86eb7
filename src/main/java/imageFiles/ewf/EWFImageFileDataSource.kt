/*
 * Presents a list of EWF segment files as one continuous random-access data source, mapping each
 * media offset to the segment that holds it by summing segment sizes in order. Reads and writes go
 * through Io, which repeats per-segment iterations until the buffer is consumed. A write that
 * reaches the end of a full segment finalizes that segment with a next section and appends a new
 * one from the factory. Sections that trail the last segment (data, ltree, digest, hash, done)
 * live in a separate list that SetHashes edits and that Flush reorders and hands to the last
 * segment's Finalize. A dirty flag set by writes, hash changes and Repair decides whether Flush
 * rewrites the volume section and finalizes the segments; close flushes first when the flag is
 * set.
 */
package imageFiles.ewf

import common.DigestType
import common.dataSources.AbstractDataSource

import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.enums.EWFCompressionLevel
import imageFiles.ewf.enums.EWFMediaType
import imageFiles.ewf.enums.EWFType
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.l01.L01LogicalFacade
import imageFiles.ewf.l01.sections.EWFLtreeSection
import imageFiles.ewf.sections.EWFDigestSection
import imageFiles.ewf.sections.EWFDoneSection
import imageFiles.ewf.sections.EWFHashSection
import imageFiles.ewf.sections.EWFHeaderSection
import imageFiles.ewf.sections.EWFNextSection
import imageFiles.ewf.sections.EWFSection
import imageFiles.ewf.sections.EWFVolumeDataSection.EWFDataSection
import imageFiles.ewf.sections.EWFVolumeDataSection.EWFVolumeSection
import imageFiles.ewf.sections.headerSectionCategories.MainCategory
import imageFiles.ewf.segment.EWFSegment
import imageFiles.ewf.segment.EWFSegmentFactory

import java.nio.ByteBuffer
import kotlin.math.min
import kotlin.reflect.KProperty0

class EWFImageFileDataSource internal constructor(
    segments: List<EWFSegment>, private val __SegmentsFactory: EWFSegmentFactory, isDirty: Boolean,
    lastSegmentSections: List<EWFSection>,
) : AbstractDataSource() {
    private val segments: MutableList<EWFSegment>
    private val lastSegmentSections: MutableList<EWFSection>
    val ewfType: EWFType
    val logical: L01LogicalFacade?

    val chunkSize: Int
    /**
     * Looked up again on every access by scanning the segments for the first volume section;
     * throws when none exists.
     */
    private val volumeSection: EWFVolumeSection
        get() = segments.firstSectionOfType<EWFVolumeSection>() ?: throw EWFIllegalStateException("no volume section found")


    init {
        // Every later lookup (volumeSection, segments.last(), segments.first()) assumes at least
        // one segment, so an empty list fails here with IllegalArgumentException.
        require(!segments.isEmpty())
        this.segments = ArrayList(segments)
        this.__IsDirty = isDirty
        this.lastSegmentSections = ArrayList(lastSegmentSections)
        ewfType = __SegmentsFactory.Parameters.type
        // The logical facade exists only when the trailing sections include an ltree, and it reads
        // the volume section, so that section must already be present in the segments at
        // construction.
        logical = this.lastSegmentSections.firstOfType<EWFLtreeSection>()
            ?.let { L01LogicalFacade(volumeSection.bytesPerSector.toInt(), this, it) }
        chunkSize = __SegmentsFactory.Parameters.ChunkSize
    }

    internal fun getSegments(): List<EWFSegment> {
        return segments
    }

    val IsSegmented: Boolean
        get() = segments.size > 1

    /**
     * A finite configured maximum wins; otherwise a segmented image reports the first segment's
     * channel size, and a single segment reports MaxSegmentSize.Unlimited.value.
     */
    val segmentSize: Long
        get() {
            val segmentSizeFromParameters = __SegmentsFactory.Parameters.maxSegmentSize
            if (segmentSizeFromParameters is MaxSegmentSize.Finite) {
                return segmentSizeFromParameters.value
            }
            return (if (IsSegmented) segments.first().Io.Size() else MaxSegmentSize.Unlimited.value)
        }
    val IsCorrupted: Boolean
        get() = segments.last().IsCorrupted

    val sectorsPerChunk: Int
        @Synchronized get() = this.volumeSection.sectorsPerChunk.toInt()

    val segmentCount: Int
        @Synchronized get() = segments.size

    /**
     * Both hashes come from the trailing sections; because GetHash treats an all-zero value as
     * missing, an empty digest MD5 falls through to the hash section.
     */
    val Md5Hash: ByteArray?
        @Synchronized get() = GetHash<EWFDigestSection>(::Md5Hash)
            ?: GetHash<EWFHashSection>(::Md5Hash)

    val Sha1Hash: ByteArray?
        @Synchronized get() = GetHash<EWFDigestSection>(::Sha1Hash)

    val mediaType: EWFMediaType
        @Synchronized get() = segments.firstSectionOfType<EWFVolumeSection>()!!.mediaType

    val compressionMode: EWFCompressionLevel
        @Synchronized get() = segments.firstSectionOfType<EWFVolumeSection>()!!.compressionLevel

    val main: MainCategory
        @Synchronized get() = segments.firstSectionOfType<EWFHeaderSection>()!!.main

    internal fun getLtree(): EWFLtreeSection {
        // Throws NullPointerException when the trailing sections hold no ltree.
        return lastSegmentSections.firstOfType<EWFLtreeSection>()!!
    }

    @Synchronized
    internal fun getDoneSection(): EWFDoneSection? {
        // A done section inside the segments takes precedence over one in the trailing list.
        return segments.firstSectionOfType<EWFDoneSection>() ?: lastSegmentSections.firstOfType<EWFDoneSection>()
    }


    @Synchronized
    override fun WriteInternal(srcBuffer: ByteBuffer, offset: Long): Int {
        // The flag is set before writing, so even a write that throws leaves the image marked for
        // a full Flush.
        __IsDirty = true
        return Io(srcBuffer, offset, ::WriteIteration)
    }

    @Synchronized
    override fun ReadInternal(dstBuffer: ByteBuffer, offset: Long): Int {
        return Io(dstBuffer, offset, ::ReadIteration)
    }

    /**
     * The limit is narrowed to what fits in this segment and sliced, so the segment sees only
     * those bytes; for example, 100 bytes pending with 40 left in the segment writes 40, and the
     * next iteration at offset+40 reaches a new segment.
     */
    private fun WriteIteration(src: ByteBuffer, mediaOffset: Long): Int {
        val segment = GetSegmentForWrite(mediaOffset)
        val remainingInSegment = segment.GetRemainingMediaSizeForWrite(mediaOffset)
        val writeSize = min(src.remaining().toLong(), remainingInSegment)
        src.limit(src.position() + writeSize.toInt())
        val buffer = src.slice()
        return segment.Write(buffer, mediaOffset)
    }

    /**
     * Unlike the write path, the destination itself is narrowed (no slice), so segment.Read fills
     * from the current position; Io restores the limit afterwards.
     */
    private fun ReadIteration(dst: ByteBuffer, mediaOffset: Long): Int {
        val segment = GetSegmentForRead(mediaOffset)
        val remainingInSegment = segment.GetRemainingMediaSizeForRead(mediaOffset)
        val readSize = min(dst.remaining().toLong(), remainingInSegment).toInt()
        dst.limit(dst.position() + readSize)
        return segment.Read(dst, mediaOffset)
    }

    // Repeats io until the whole buffer is processed, then restores its position and limit
    private inline fun Io(buffer: ByteBuffer, mediaOffset: Long, io: (ByteBuffer, Long) -> Int): Int {
        val lim = buffer.limit()
        val pos = buffer.position()
        val toRead = buffer.remaining()
        var read = 0
        while (read < toRead) {
            // The position advances past completed bytes and the limit is reset because each
            // iteration narrows it; with pos 0 and lim 100, after a first call returning 40, the
            // second call sees position 40, limit 100.
            buffer.position(pos + read).limit(lim)
            read += io(buffer, mediaOffset + read)
        }
        buffer.position(pos)
        buffer.limit(lim)
        return read
    }

    private fun GetSegmentForRead(offsetInImage: Long): EWFSegment {
        return FindSegmentForOffset(offsetInImage)
            ?: throw EWFIllegalArgumentException("offset $offsetInImage is out of bounds")
    }

    private fun GetSegmentForWrite(mediaOffset: Long): EWFSegment {
        // An offset at or past the end falls back to the last segment, so appending keeps filling
        // it until it has no room left.
        val segment = FindSegmentForOffset(mediaOffset) ?: segments.last()
        if (segment.GetRemainingMediaSizeForWrite(mediaOffset) > 0) {
            return segment
        }
        // A full segment is closed with a next section; its last chunk must have exactly the
        // configured chunk size, otherwise an exception is raised, and the table cache is unloaded
        // in either case.
        try {
            segment.Finalize(
                volumeSection,
                listOf<EWFSection>(EWFSection.MakeWithoutDimensions<EWFNextSection>())
            )
            val chunk = segment.GetLastChunkInLastPortion()
            if (chunk == null || chunk.mediaLength != __SegmentsFactory.Parameters.ChunkSize) {
                throw EWFIllegalStateException("Last chunk in just flushed segment is not full.")
            }
        } finally {
            segment.Io.eWFTableDataManager.UnloadCache()
        }
        // The new segment gets the current segment count as its number and the current total size
        // as its starting media offset.
        val newSegment = __SegmentsFactory.CreateSegment(segments.size, this.Size())
        segments.add(newSegment)
        return newSegment
    }


    private fun FindSegmentForOffset(offsetInImage: Long): EWFSegment? {
        var processed: Long = 0
        for (segment in segments) {
            // An offset equal to a cumulative end belongs to the next segment; with sizes 100 and
            // 50, offset 99 maps to the first, 100 to the second and 150 to null.
            if (processed + segment.Size() > offsetInImage) {
                return segment
            }
            processed += segment.Size()
        }
        return null
    }

    @Synchronized
    fun SetHashes(md5: ByteArray?, sha1: ByteArray?) {
        // Only E01 images accept hashes, and a non-null digest must have exactly the MD5 or SHA1
        // checksum size, otherwise IllegalArgumentException is thrown.
        require(ewfType == EWFType.E01)
        require(!(md5 != null && md5.size != DigestType.MD5.ByteArrayChecksumSize))
        require(!(sha1 != null && sha1.size != DigestType.SHA1.ByteArrayChecksumSize))
        // Both null removes both sections; SHA1 alone drops the hash section and writes EmptyMd5
        // into the digest; MD5 alone fills the hash and the digest with EmptySha1; both fill both.
        if (md5 == null && sha1 == null) {
            ClearHashes()
        } else if (md5 == null && sha1 != null) {
            RemoveLastSegmentSection<EWFHashSection>()
            val digest = GetOrCreateLastSegmentSection<EWFDigestSection>()
            digest.md5 = EWFDigestSection.EmptyMd5
            digest.sha1 = sha1
        } else if (md5 != null && sha1 == null) {
            val hash = GetOrCreateLastSegmentSection<EWFHashSection>()
            hash.md5 = md5
            val digest = GetOrCreateLastSegmentSection<EWFDigestSection>()
            digest.md5 = md5
            digest.sha1 = EWFDigestSection.EmptySha1
        } else if (md5 != null && sha1 != null) {
            val hash = GetOrCreateLastSegmentSection<EWFHashSection>()
            hash.md5 = md5
            val digest = GetOrCreateLastSegmentSection<EWFDigestSection>()
            digest.md5 = md5
            digest.sha1 = sha1
        }
        __IsDirty = true
    }

    private fun ClearHashes() {
        __IsDirty = true
        RemoveLastSegmentSection<EWFHashSection>()
        RemoveLastSegmentSection<EWFDigestSection>()
    }

    /**
     * Resulting order is ltree, data, any other sections, digest, hash, done: ltree is inserted at
     * index 0 after data, so it ends up in front of it.
     */
    private fun AdjustLastSegmentSectionsOrder() {
        val data = lastSegmentSections.firstOfType<EWFDataSection>()
        val ltree = lastSegmentSections.firstOfType<EWFLtreeSection>()
        val done = lastSegmentSections.firstOfType<EWFDoneSection>()
        val digest = lastSegmentSections.firstOfType<EWFDigestSection>()
        val hash = lastSegmentSections.firstOfType<EWFHashSection>()
        if (data != null) {
            lastSegmentSections.remove(data)
            lastSegmentSections.add(0, data)
        }
        if (ltree != null) {
            lastSegmentSections.remove(ltree)
            lastSegmentSections.add(0, ltree)
        }
        if (digest != null) {
            lastSegmentSections.remove(digest)
            lastSegmentSections.add(digest)
        }
        if (hash != null) {
            lastSegmentSections.remove(hash)
            lastSegmentSections.add(hash)
        }
        if (done != null) {
            lastSegmentSections.remove(done)
            lastSegmentSections.add(done)
        }
    }

    private inline fun <reified T> GetLastSegmentSection(): T? {
        return lastSegmentSections.firstOfType<T>()
    }

    private inline fun <reified T> RemoveLastSegmentSection(): Boolean {
        // Removes every section of type T and reports whether any was removed.
        return lastSegmentSections.removeAll { it is T }
    }

    /**
     * New sections are appended at the end; Flush later puts them in order through
     * AdjustLastSegmentSectionsOrder.
     */
    private inline fun <reified T : EWFSection> GetOrCreateLastSegmentSection(): T {
        var section = lastSegmentSections.firstOfType<T>()
        if (section == null) {
            section = EWFSection.MakeWithoutDimensions<T>()
            lastSegmentSections.add(section)
        }
        return section
    }

    @Synchronized
    override fun Size(): Long {
        return segments.sumOf { it.Size() }
    }

    // The hash kind is chosen by the property name; an all-zero hash counts as missing
    private inline fun <reified T : Any> GetHash(property: KProperty0<ByteArray?>): ByteArray? {
        val section = GetLastSegmentSection<T>() ?: return null
        // The branch is picked by the property's name string, so renaming Md5Hash or Sha1Hash, or
        // pairing SHA1 with the hash section, ends in UnsupportedOperationException.
        val bytes = when (property.name) {
            "Md5Hash" -> when (T::class) {
                EWFHashSection::class -> (section as EWFHashSection).md5
                EWFDigestSection::class -> (section as EWFDigestSection).md5
                else -> throw UnsupportedOperationException()
            }
            "Sha1Hash" -> {
                if (T::class != EWFDigestSection::class) {
                    throw UnsupportedOperationException()
                }
                (section as EWFDigestSection).sha1
            }
            else -> throw UnsupportedOperationException()
        }
        return bytes.takeUnless { it.all { b -> b == 0.toByte() } }
    }

    override fun Flush() {
        if (__IsDirty) {
            logical?.close()
            segments.forEach { it.close() }
            AdjustLastSegmentSectionsOrder()
            // Media size is recorded as the chunk count over all segments and Size() divided by
            // bytesPerSectorInVolumeDataSection; 1,048,576 bytes at 512 gives 2048 sectors.
            segments.firstOrNull()?.volumeSection?.let { volume ->
                volume.UpdateMediaSize(
                    segments.sumOf { it.chunkCount },
                    (Size() / ewfType.bytesPerSectorInVolumeDataSection).toULong()
                )
            }
            // Throws ClassCastException if the first segment's channel is not an
            // ITransformingChannel.
            segments.firstOrNull()?.volumeSection?.WriteSection(segments.first().Io as ITransformingChannel)
            // The trailing data section copies the updated volume section, so it must run after
            // UpdateMediaSize.
            lastSegmentSections.firstOfType<EWFDataSection>()?.let {
                segments.firstOrNull()?.volumeSection?.let { volumeSection ->
                    it.Import(volumeSection)
                }
            }
            if (IsSegmented) {
                // A segmented image drops the digest section before the last segment is finalized.
                RemoveLastSegmentSection<EWFDigestSection>()
            }
            segments.forEach { it.UpdateDataSection(volumeSection) }
            // Only the last segment receives the trailing sections.
            segments.lastOrNull()?.Finalize(volumeSection, lastSegmentSections)
            __IsDirty = false
        }
        super.Flush()
    }

    @Synchronized
    override fun close() {
        if (__IsDirty) {
            Flush()
        }
        // Segments are closed before the base close, and their channels only after it.
        segments.forEach { it.close() }
        super.close()
        segments.forEach { it.Io.close() }
    }

    fun GetEWFSave(size: Long): EWFSave? {
        // For compressed images the save point is the last segment whose media data starts before
        // size; otherwise it is simply the last segment. With starts 0 and 1000 and size 1500, the
        // second segment is asked for offset 500.
        val saveSegment =
            if (__SegmentsFactory.Parameters.IsCompressed) segments.lastOrNull { it.SegmentMediaDataStartOffset < size } else segments.lastOrNull()
        if (saveSegment == null) {
            return null
        }
        return saveSegment.GetEWFSave(size - saveSegment.SegmentMediaDataStartOffset)?.also {
            it.segmentNumber = segments.indexOf(saveSegment)
        }
    }

    fun Repair(save: EWFSave) {
        // Only the first corrupted segment has its trailing corruption removed here.
        if (IsCorrupted) {
            segments.firstOrNull { it.IsCorrupted }?.RemoveCoruptionLastSection();
        }
        if (__SegmentsFactory.Parameters.IsCompressed) {
            // Drops every segment after the saved one; with 5 segments and segmentNumber 2, i runs
            // 4 and 3, removing two.
            for (i in getSegments().size - 1 downTo save.segmentNumber + 1) {
                segments.removeLast()
            }
        }
        segments[save.segmentNumber].RemoveCoruptionLastSection()
        segments[save.segmentNumber].RepairPortion(save)
        //usuń ostanie sekcje , weż i dodaj
        lastSegmentSections.removeIf { it !is EWFLtreeSection }
        // After clearing, the trailing list holds at most the ltree, so a data and a done section
        // are re-added for Flush to order and write.
        if (lastSegmentSections.firstOfType<EWFDataSection>() == null) {
            lastSegmentSections.add(EWFSection.MakeWithoutDimensions<EWFDataSection>())
        }
        if (lastSegmentSections.firstOfType<EWFDoneSection>() == null) {
            lastSegmentSections.add(EWFSection.MakeWithoutDimensions<EWFDoneSection>())
        }
        __IsDirty = true
        // Setting the flag first forces Flush to rewrite the volume section and finalize the
        // truncated image.
        Flush()
    }
}
