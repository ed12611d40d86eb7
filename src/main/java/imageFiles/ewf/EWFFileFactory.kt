/*
 * Opens existing EWF images or creates new ones, returning each as an EWFImageFileDataSource. The
 * public overloads wrap a plain IDataSourceFactory in an EWFSegmentDataSourceFactory and delegate
 * to internal overloads that also accept a maximum portion media size. Opening reads the segments
 * and last-segment sections from existing files. Creating builds parameters, a first segment and a
 * fixed list of closing sections.
 */
package imageFiles.ewf

import common.dataSources.IDataSourceFactory

import imageFiles.ewf.enums.EWFCompressionLevel
import imageFiles.ewf.enums.EWFType
import imageFiles.ewf.fileInfo.EWFImageFileInfo
import imageFiles.ewf.l01.sections.EWFLtreeSection
import imageFiles.ewf.sections.EWFDoneSection
import imageFiles.ewf.sections.EWFSection
import imageFiles.ewf.sections.EWFVolumeDataSection
import imageFiles.ewf.segment.EWFSegmentDataSourceFactory
import imageFiles.ewf.segment.EWFSegmentFactory

import java.util.Locale

object EWFFileFactory {

    /**
     * Counted in sectors, not bytes; CreateNew multiplies it by the type's bytes per sector to get
     * ChunkSize.
     */
    private const val DEFAULT_CHUNK_SIZE = 64

    fun OpenExisting(dataSourceFactory: IDataSourceFactory, ewfType: EWFType, segmentSize: MaxSegmentSize = MaxSegmentSize.Unlimited): EWFImageFileDataSource {
        return OpenExisting(EWFSegmentDataSourceFactory(dataSourceFactory, ewfType), segmentSize, maxPortionMediaDataSize = null)
    }

    internal fun OpenExisting(dataSourceFactory: EWFSegmentDataSourceFactory, segmentSize: MaxSegmentSize, maxPortionMediaDataSize: Long?) : EWFImageFileDataSource {
        val segmentFactory = EWFSegmentFactory.FromExistingFiles(dataSourceFactory, segmentSize, maxPortionMediaDataSize)
        // If reading the segments throws anything, including Errors, the segment factory is closed
        // before the exception is rethrown, so a failed open does not keep its resources.
        return try {
            val (segments, lastSegmentSections) = segmentFactory.ReadSegments()
            EWFImageFileDataSource(segments, segmentFactory, false, lastSegmentSections)
        } catch (e: Throwable) {
            segmentFactory.close()
            throw e
        }
    }

    fun CreateNew(dataSourceFactory: IDataSourceFactory, fileInfo: EWFImageFileInfo): EWFImageFileDataSource {
        // Only two levels are ever chosen here: GOOD_COMPRESSION when Compressed is true,
        // NO_COMPRESSION otherwise.
        val compressionLevel = if (fileInfo.Compressed) EWFCompressionLevel.GOOD_COMPRESSION else EWFCompressionLevel.NO_COMPRESSION
        // The type comes from the name suffix, compared case-insensitively: "case.l01" gives L01,
        // while "case.E01" or "disk.img" gives E01.
        val ewfType = if (fileInfo.Name.toUpperCase(Locale.ROOT).endsWith("L01")) EWFType.L01 else EWFType.E01
        val segmentDataSourceFactory = EWFSegmentDataSourceFactory(dataSourceFactory, ewfType)
        return CreateNew(
            segmentDataSourceFactory,
            DEFAULT_CHUNK_SIZE,
            EWFMetadataArgs(
                caseNumber = fileInfo.CaseId,
                description = fileInfo.Description,
                evidenceNumber = fileInfo.EvidenceNumber,
                examinerName = fileInfo.Investigator,
                notes = fileInfo.Notes,
                model = fileInfo.Model,
                serial = fileInfo.Serial
            ),
            compressionLevel,
            MaxSegmentSize.FromLong(fileInfo.SegmentSize),
            null,
            ewfType
        )
    }

    internal fun CreateNew(
        dataSourceFactory: EWFSegmentDataSourceFactory,
        sectorsPerChunk: Int,
        metadata: EWFMetadataArgs,
        compressionLevel: EWFCompressionLevel,
        maxSegmentSize: MaxSegmentSize,
        maxPortionMediaDataSize: Long? = null,
        type: EWFType
    ): EWFImageFileDataSource {
        // With 64 sectors per chunk and 512 bytes per sector, for example, ChunkSize would be
        // 32768 bytes.
        val parameters = EWFParameters(
            ChunkSize = sectorsPerChunk * type.bytesPerSectorInVolumeDataSection,
            maxSegmentSize = maxSegmentSize,
            compressionLevel = compressionLevel,
            type = type,
            maxPortionMediaSize = maxPortionMediaDataSize
        )
        val segmentFactory = EWFSegmentFactory(parameters, dataSourceFactory)
        val firstSegment = segmentFactory.CreateFirstSegment(sectorsPerChunk, metadata, type)
        // Sections that close the last segment; L01 images also need an ltree section
        val lastSegmentSections = ArrayList<EWFSection>()
        if (type == EWFType.L01) {
            lastSegmentSections.add(EWFSection.MakeWithoutDimensions<EWFLtreeSection>())
        }
        // The data section follows the ltree section when there is one, and the done section is
        // always added last.
        lastSegmentSections.add(EWFSection.MakeWithoutDimensions<EWFVolumeDataSection.EWFDataSection>())
        lastSegmentSections.add(EWFSection.MakeWithoutDimensions<EWFDoneSection>())
        // A new image starts with just its first segment; true marks it as newly created, where
        // OpenExisting passes false.
        return EWFImageFileDataSource(listOf(firstSegment), segmentFactory, true, lastSegmentSections)
    }
}
