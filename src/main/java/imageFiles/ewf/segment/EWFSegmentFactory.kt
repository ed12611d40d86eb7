/*
 * Writes new EWF segment files and reads an existing set back into EWFSegment objects. Writing
 * starts with CreateFirstSegment for index 0, which lays down the file header, header sections and
 * volume section. CreateSegment then handles each later index, laying down the header and one data
 * section, with each section starting at the previous one's nextOffset. Reading goes through
 * FromExistingFiles, which probes segment 0 for the parameters, then ReadSegments, which opens
 * segments in index order and parses each section chain. All file access goes through the shared
 * EWFSegmentDataSourceFactory, which close releases.
 */
package imageFiles.ewf.segment

import common.dataSources.IDataSource

import imageFiles.ewf.EWFMetadataArgs
import imageFiles.ewf.EWFParameters
import imageFiles.ewf.MaxSegmentSize
import imageFiles.ewf.data.EWFFileIo
import imageFiles.ewf.enums.EWFCompressionLevel
import imageFiles.ewf.enums.EWFType
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.sections.EWFCorruptedSectorsSection
import imageFiles.ewf.sections.EWFHeaderSection
import imageFiles.ewf.sections.EWFNextSection
import imageFiles.ewf.sections.EWFSection
import imageFiles.ewf.sections.EWFTableSection
import imageFiles.ewf.sections.EWFVolumeDataSection
import imageFiles.ewf.sections.SectionType

internal class EWFSegmentFactory(
    val Parameters: EWFParameters,
    private val __DataSourceFactory: EWFSegmentDataSourceFactory
) : AutoCloseable {
    // Closes the data source only when the block fails; on success it stays open for the caller.
    private inline fun <T> IDataSource.TryOrClose(block: (IDataSource) -> T): T {
        try {
            return block(this)
        } catch (e: Throwable) {
            this.close()
            throw e
        }
    }

    /**
     * Creates segment index 0. If any write fails, TryOrClose closes the new data source before
     * the error propagates.
     */
    fun CreateFirstSegment(sectorsPerChunk: Int, metadata: EWFMetadataArgs, type: EWFType): EWFSegment {
        return __DataSourceFactory.Create(0)
            .TryOrClose { baseIo ->
                val io = EWFFileIo(baseIo, this.Parameters)
                var sectionStart = WriteFileHeader(io, 0, type)

                val small2 = EWFSection.MakeWithoutDimensions<EWFHeaderSection>(is2 = true)
                val small = EWFSection.MakeWithoutDimensions<EWFHeaderSection>(is2 = true)
                val bigHeader = EWFSection.MakeWithoutDimensions<EWFHeaderSection>(is2 = false)
                listOf(small2, small, bigHeader).forEach {
                    it.Fill(
                        metadata.caseNumber,
                        metadata.description,
                        metadata.evidenceNumber,
                        metadata.examinerName,
                        metadata.notes,
                        "CentOS 7",
                        EWF_VERSION_ATOLA_SIGNATURE.format(EWFSegmentFactory.VERSION),
                        metadata.model,
                        metadata.serial
                    )
                }

                // Each section's start must be set before WriteSection, and nextOffset is read
                // only after it, so the order of these steps fixes the file layout.
                small2.sectionStart = sectionStart
                small2.WriteSection(io)

                sectionStart = small2.nextOffset
                small.sectionStart = sectionStart
                small.WriteSection(io)

                sectionStart = small.nextOffset
                bigHeader.sectionStart = sectionStart
                bigHeader.WriteSection(io)
                sectionStart = bigHeader.nextOffset

                // The volume section follows the last header section and records sectorsPerChunk,
                // the type's bytes per sector, the compression level and the media values.
                val section =
                    EWFSection.MakeWithoutDimensions<EWFVolumeDataSection.EWFVolumeSection>(sectionStart = sectionStart).also {
                        it.Fill(
                            sectorsPerChunk,
                            type.bytesPerSectorInVolumeDataSection,
                            Parameters.compressionLevel,
                            type.mediaType.value,
                            type.mediaFlags.value
                        )
                        it.WriteSection(io)
                    }

                // The segment receives the already written sections in file order and the open io.
                // Its media offset is 0 because it is the first segment.
                return@TryOrClose EWFSegment(
                    listOf(
                        small2,
                        small,
                        bigHeader,
                        section
                    ),
                    io,
                    0L,
                    this@EWFSegmentFactory.Parameters
                )
            }
    }

    /**
     * currSize is the media offset where this segment's data begins and is passed straight to
     * EWFSegment. The new segment holds only its data section so far.
     */
    fun CreateSegment(segmentIndex: Int, currSize: Long): EWFSegment {
        return __DataSourceFactory.Create(segmentIndex)
            .TryOrClose { baseIo ->
                val io = EWFFileIo(baseIo, this.Parameters)
                val sectionStart = WriteFileHeader(io, segmentIndex, this.Parameters.type)
                return@TryOrClose EWFSection.MakeWithoutDimensions<EWFVolumeDataSection.EWFDataSection>(sectionStart = sectionStart)
                    .apply { WriteSection(io) }
                    .let { EWFSegment(mutableListOf(it), io, currSize, this@EWFSegmentFactory.Parameters) }
            }
    }

    private fun WriteFileHeader(io: EWFFileIo, segmentIndex: Int, type: EWFType): Long {
        val sectionStart = 0L
        // The value returned by Write becomes the first section's start, so it is taken as the
        // offset just past the header.
        return io.Write(SegmentHeader(type, segmentIndex).GetBytes(), sectionStart).toLong()
    }

    /**
     * Opens segments by index from 0, and each segment's media offset is the summed Size of all
     * segments before it. Reading stops when the last section after a segment's data is missing,
     * Done or CorruptedSectors. It returns the segments together with those trailing sections.
     */
    fun ReadSegments(): Pair<List<EWFSegment>, List<EWFSection>> {
        var segmentIndex = 0
        var currentFileSize = 0L
        val names = this.__DataSourceFactory
        val segments: MutableList<EWFSegment> = ArrayList()
        var afterDataSections: List<EWFSection> = emptyList<EWFSection>()
        try {
            while (true) {
                // If parsing throws, TryOrClose closes this segment's source; on success the
                // source stays open inside the new segment.
                names.Open(segmentIndex).TryOrClose {
                    val (_afterDataSections, item) = ParseSegment(it, segmentIndex, currentFileSize)
                    afterDataSections = _afterDataSections
                    currentFileSize += item.Size()
                    segments.add(item)
                }

                val lastOrNull = afterDataSections.lastOrNull()
                // Any other last section, such as Next, means another segment file follows, so the
                // index advances.
                if (lastOrNull == null || lastOrNull.type == SectionType.Done || lastOrNull.type == SectionType.CorruptedSectors) {
                    return segments to afterDataSections
                }
                segmentIndex++
            }
        } catch (ignored: EWFIllegalStateException) {
            // An EWFIllegalStateException, such as SegmentHeader.Parse throws for a bad header,
            // ends reading with what was parsed so far. The trailing sections are those of the
            // last segment after its final Table2 section.
            val afterSections = segments.last().Sections.takeLastWhile { it.type != SectionType.Table2 }
            return segments to afterSections
        } catch (t: Throwable) {
            // Release everything opened so far before rethrowing
            segments.forEach {
                try {
                    it.close()
                } catch (e: Throwable) {
                }
            }
            // Each segment's io is closed separately, with errors ignored, so the original failure
            // t is what propagates. A missing next segment file also lands here, because Open
            // throws a plain Exception.
            segments.forEach {
                try {
                    it.Io.close()
                } catch (e: Throwable) {
                }
            }
            throw t
        }
    }

    /**
     * Splits a segment's sections at the last table section. index is the last item kept in the
     * prefix, and everything after it is returned as the after-data sections.
     */
    private fun ParseSegment(baseIo: IDataSource, segmentIndex: Int, currentFileSize: Long): Pair<List<EWFSection>, EWFSegment> {
        val io = EWFFileIo(baseIo, this.Parameters)
        val header = SegmentHeader.Parse(io, segmentIndex)
        val sections = ParseSections(io, header.size)

        val lastIndexOfType = sections.indexOfLast{ it is EWFTableSection }
        // The table index is used only when it is 1 or more; otherwise a fixed count from the end
        // is used. Example: 6 sections with the last table at 4 give a prefix of 5 and 1 trailing
        // section. With no table, an E01 list of 6 splits after index 4, and an L01 list after
        // index 2.
        val index = if(lastIndexOfType in 1..<sections.size) lastIndexOfType else when(Parameters.type){
            EWFType.L01 -> sections.size - 4
            else -> sections.size - 2
        }

        val sectionsAfterData = sections.take(index + 1)
        val afterDataSections = sections.takeLast(sections.size - index - 1)

        // When the list ends in Next or CorruptedSectors, the segment keeps every section;
        // otherwise it keeps only the prefix up to the split.
        val newSegmentSections = if(sections.last() is EWFNextSection || sections.last() is EWFCorruptedSectorsSection){ sections } else sectionsAfterData
        val newSegment = EWFSegment(newSegmentSections, io, currentFileSize, this.Parameters)

        return afterDataSections to newSegment
    }

    /**
     * Walks the section chain from startAt by each section's nextOffset until it reaches a Next or
     * Done section, which is included in the list.
     */
    private fun ParseSections(io: EWFFileIo, startAt: Long): List<EWFSection> {
        var sectionStart = startAt
        val sections: MutableList<EWFSection> = ArrayList()
        var sec: EWFSection? = null

        while(true) {
            sec = try {
                // Running past the end of io without a terminator counts as a parse failure and
                // goes to the catch block.
                if (sectionStart >= io.Size()) {
                    throw Exception("EWFInitializationException.DoneSectionNotFound")
                }

                EWFSection.ParseMake(io, sectionStart)
            } catch (ex: Throwable) {
                // A section that cannot be parsed ends the list as corrupted sectors
                val failed = sec ?: throw ex
                // sec still holds the last section that parsed, because the failed assignment
                // never happened. If nothing has parsed yet, the error propagates.
                when (failed.type) {
                    SectionType.Table2,
                    SectionType.Volume,
                    SectionType.Data -> {
                        // After a Table2, Volume or Data section, a corrupted-sectors section is
                        // appended at that section's nextOffset.
                        sec = EWFCorruptedSectorsSection(failed.nextOffset, 0L, 76L)
                        sections.add(sec!!)
                    }

                    SectionType.Sectors -> {
                        // A Sectors section is replaced by a corrupted-sectors section starting
                        // where it started.
                        sections.remove(failed)
                        sec = EWFCorruptedSectorsSection(failed.sectionStart, 0L, 76L)
                        sections.add(sec!!)
                    }

                    else -> throw ex
                }
                // Returning here ends the walk, so in this path the corrupted-sectors section is
                // the last entry.
                return sections
            }

            sections.add(sec!!)
            if (listOf(SectionType.Next, SectionType.Done).contains(sec.type)) {
                break
            }

            sectionStart = sec.nextOffset
        }

        return sections
    }

    override fun close() {
        this.__DataSourceFactory.close()
    }

    companion object {
        private const val MAX_CHUNK_SIZE = 0x7fe000
        private const val DUMMY_CHUNK_SIZE = 0x10000
        private const val EWF_VERSION_ATOLA_SIGNATURE = "VendorIF%s"

        /**
         * Formatted into the signature string that CreateFirstSegment writes into each header
         * section.
         */
        var VERSION : String = ""

        /**
         * The chunk size is sectorsPerChunk times the type's bytes per sector, for example 64 ×
         * 512 = 32768. It is combined with the caller's segment size limit and portion size.
         */
        fun FromExistingFiles(
            dataSourceFactory: EWFSegmentDataSourceFactory,
            segmentSize: MaxSegmentSize,
            maxPortionMediaDataSize: Long?
        ): EWFSegmentFactory {
            val (compressionLevel, sectorsPerChunk, type) = ParseInitInfo(dataSourceFactory)
            return EWFSegmentFactory(
                    EWFParameters(
                        sectorsPerChunk * type.bytesPerSectorInVolumeDataSection,
                        segmentSize,
                        compressionLevel,
                        type,
                        maxPortionMediaDataSize
                    ),
                    dataSourceFactory
                )
        }

        data class InitInfo(
            val CompressionLevel: EWFCompressionLevel,
            val SectorsPerChunk: Int,
            val Type: EWFType)

        /**
         * Reads segment 0 with placeholder E01 parameters only to find the first Volume section;
         * use closes the source whether or not parsing succeeds. The returned type comes from the
         * header, not from the placeholder.
         */
        private fun ParseInitInfo(dataSourceFactory: EWFSegmentDataSourceFactory): InitInfo {
            return dataSourceFactory.Open(0).use {
                val io =
                    EWFFileIo(
                        it, EWFParameters(
                            DUMMY_CHUNK_SIZE,
                            MaxSegmentSize.Unlimited,
                            EWFCompressionLevel.NO_COMPRESSION,
                            EWFType.E01
                        )
                    )
                val header = SegmentHeader.Parse(io, 0)
                val section = EWFSection.FindFirstSection(io, header.size, SectionType.Volume)
                if (section !is EWFVolumeDataSection.EWFVolumeSection) {
                    throw Exception("EWFInitializationException.NoVolumeSection")
                }
                // The product is taken as unsigned and must lie within 0x200..MAX_CHUNK_SIZE.
                // Example: 64 sectors of 512 bytes give 32768 and pass, while 0 fails.
                var chunkSize = (section.sectorsPerChunk * section.bytesPerSector).toUInt().toLong()
                if (chunkSize < 0x200L || chunkSize > MAX_CHUNK_SIZE) {
                    throw Exception("EWFInitializationException.InvalidChunkSize")
                }

                InitInfo(section.compressionLevel, section.sectorsPerChunk.toInt(), header.Type)
            }
        }
    }
}
