package imageFiles.ewf.data

import imageFiles.ewf.EWFParameters
import imageFiles.ewf.EWFSave
import imageFiles.ewf.data.chunk.EWFChunk
import imageFiles.ewf.data.portion.EWFDataPortion
import imageFiles.ewf.data.portion.EWFDataPortionNotFlushed
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.sections.EWFDoneSection
import imageFiles.ewf.sections.EWFNextSection
import imageFiles.ewf.sections.EWFSection
import imageFiles.ewf.sections.EWFSectorsSection
import imageFiles.ewf.sections.EWFTableSection
import imageFiles.ewf.sections.EWFVolumeDataSection
import imageFiles.ewf.sections.SectionType

/**
 * EWF Portions List. The list manage portions of EWF data.
 * Can return previous last portion that can be appended with new data.
 *
 * @param __Sections list of sections
 * @param __Io input/output for files. This is used by the portions.
 * @param __Parameters EWF parameters
 */
internal class EWFPortionsList(
	private val __Sections: MutableList<EWFSection>,
	private val __Io: EWFFileIo,
	private val __Parameters: EWFParameters,
) {
	private var __LastNotFlushedPortion: EWFDataPortionNotFlushed? = null
	private val __FinalizedPortions = mutableListOf<EWFDataPortion>()

	var mediaSize: Long

	init {
		val sectorsSections = __Sections.filterIsInstance<EWFSectorsSection>();
		// True only for the last sectors section, and only when the sections do not end with a
		// Next section.
		val isLastPortionInLastSegment = {
			portionIndex: Int -> __Sections.lastOrNull() !is EWFNextSection && sectorsSections.lastIndex == portionIndex
		}
		
		// Table sections are paired in file order, and each Table must be followed directly by a
		// Table2. An odd count or a misordered pair throws.
		val tables = __Sections
			.filterIsInstance<EWFTableSection>()
			.chunked(2)
			.map {
				val table = it[0]
				val table2 = it.getOrNull(1) ?: throw EWFIllegalStateException("Missing Table2 section.")
				if (table2.type != SectionType.Table2) throw EWFIllegalStateException("Invalid sections layout. Missing Table2 section after Table section.")

				return@map Pair(table, table2)
			}

		var mediaSize = 0L
		// Pairs are matched to sectors sections by position; zip stops at the shorter list, so any
		// extra tables or sectors sections get no portion.
		tables.zip(sectorsSections).forEachIndexed { portionIndex, (tablePair, sectors) ->
			val (table, table2) = tablePair

			val portionMediaSize = CalculatePortionMediaSize(isLastPortionInLastSegment(portionIndex), table, sectors)
			// Only a short last portion of the last segment stays open for appending; a full one
			// is finalized.
			val portion = if (isLastPortionInLastSegment(portionIndex) && portionMediaSize < __Parameters.maxPortionMediaSize) {
				EWFDataPortionNotFlushed(table, table2, sectors, __Io, __Parameters, mediaSize, portionMediaSize)
			}
			else {
				EWFDataPortion(table, table2, sectors, __Io, __Parameters, mediaSize, portionMediaSize)
			}

			if (portion is EWFDataPortionNotFlushed) {
				__LastNotFlushedPortion = portion
			}
			else {
				__FinalizedPortions.add(portion)
			}

			// Each portion starts where the previous ones end, e.g. sizes 100 and 50 make the
			// third portion start at 150.
			mediaSize += portion.portionMediaSize
		}

		this.mediaSize = mediaSize
	}

	/**
	 * Gets the finalized portions followed by the not flushed portion, if any.
	 */
	val portions
		get() = if (__LastNotFlushedPortion != null) __FinalizedPortions + __LastNotFlushedPortion!! else __FinalizedPortions

	/**
	 * Last portion in the list or null if there are no portions.
	 */
	val last
		get() = __LastNotFlushedPortion ?: __FinalizedPortions.lastOrNull()

	/**
	 * Gets [UInt] summary of all the portions chunks number.
	 */
	val chunkCount
		get() = portions.fold(0u) { chunkCount: UInt, portion: EWFDataPortion ->
			chunkCount + portion.numberOfChunks.toUInt()
		}

	/**
	 * Gets the volume section data.
	 */
	val volumeSection
		get() = __Sections.filterIsInstance<EWFVolumeDataSection.EWFVolumeSection>().firstOrNull()
	
	private fun CalculatePortionMediaSize(
		isLastPortionInLastSegment: Boolean,
		table: EWFTableSection,
		sectors: EWFSectorsSection,
	): Long {
		// A full portion is numberOfChunks * chunkSize, e.g. 4 * 32768 = 131072. The last portion
		// instead takes lastChunkIndex * chunkSize plus the real length of its final chunk, which
		// may be shorter.
		return if (isLastPortionInLastSegment) {
			if (table.numberOfChunks <= 0) 0
			else table.lastChunkIndex * __Parameters.ChunkSize.toLong() +
					EWFChunk(table.lastChunkIndex, table, sectors, __Io, __Parameters).mediaLength
		}
		else table.numberOfChunks * __Parameters.ChunkSize.toLong()
	}

	private fun CreateNewPortion(): EWFDataPortionNotFlushed {
		// On empty media, the new sectors section starts after the last non-Done section instead
		// of after the trailing Done section.
		val lastSection = if (__Sections.lastOrNull() is EWFDoneSection && mediaSize == 0L) {
			__Sections.last { it !is EWFDoneSection }
		} else {
			__Sections.lastOrNull()
		}
		val sectionStart = lastSection?.nextOffset ?: 0L
		
		val newSectors = EWFSectorsSection(sectionStart, 0, 76)
		val newTable = EWFTableSection.MakeWithoutDimensions(__Io.eWFTableDataManager)
		val newTable2 = EWFTableSection.MakeWithoutDimensions(__Io.eWFTableDataManager, true)

		// Both tables use the new sectors' data start as their base offset.
		newTable.baseOffset = newSectors.mediaDataStartOffset
		newTable2.baseOffset = newSectors.mediaDataStartOffset

		// Sectors, Table, Table2 is the order that init pairs and RepairPortion removes, three
		// sections per portion.
		__Sections.add(newSectors)
		__Sections.add(newTable)
		__Sections.add(newTable2)

		val lastPortion = __FinalizedPortions.lastOrNull()

		val portion = EWFDataPortionNotFlushed(
			newTable,
			newTable2,
			newSectors,
			__Io,
			__Parameters,
			lastPortion?.nextPortionMediaStartOffset ?: 0L,
			0,
		)
		
		__LastNotFlushedPortion = portion
		
		return portion
	}

	fun FindPortionForRead(offset: Long) =
		FindPortion(offset) ?: throw EWFIllegalArgumentException("portion does not exist")
	
	/**
	 * Offsets past the existing media go to the open portion, or to a new one.
	 */
	fun FindPortionForWrite(offset: Long) =
		FindPortion(offset) ?: __LastNotFlushedPortion ?: CreateNewPortion()

	private fun FindPortion(offset: Long): EWFDataPortion? {
		// A portion covers [start, start + size). With sizes 100 and 50, offset 120 finds the
		// second portion and offset 150 finds none.
		portions.fold(0L) {
			processed: Long, portion: EWFDataPortion ->
			val currentProcessed = processed + portion.portionMediaSize
			if (currentProcessed > offset) {
				return portion
			}
			return@fold currentProcessed
		}
		return null
	}

	/**
	 * Flushes the not flushed last portion, if any, and adds it to the finalized portions.
	 */
	fun FinalizeLastPortion() {
		__LastNotFlushedPortion?.let {
			__FinalizedPortions += it.Flush()
		}
		__LastNotFlushedPortion = null
	}
	
	/**
	 * Repair data with missing save information.
	 */
	fun RepairPortion(save: EWFSave) {
		if (__Parameters.IsCompressed) {
			// need to remove the last portion if its start is at or after the save start. It will be re-appended with the save data.

			for (i in portions.size - 1 downTo 0) {
				// Offsets grow with index, so only the trailing portions starting at or after the
				// save start are dropped.
				if (GetPortionMediaOffset(portions[i]) < save.portionStart) continue

				__Sections.removeLast()
				__Sections.removeLast()
				__Sections.removeLast()

				if (__LastNotFlushedPortion != null) {
					__LastNotFlushedPortion = null
				}
				else {
					__FinalizedPortions.removeLast()
				}
				mediaSize = portions.fold(0L) { mediaSize, portion ->  mediaSize + portion.portionMediaSize }
			}
		}

		// A portion is rebuilt only if none starts at or after the save start and the save holds
		// chunks.
		if (portions.all { GetPortionMediaOffset(it) < save.portionStart } && save.chunksOffsets.isNotEmpty()) {
			val newPortion = CreateNewPortion()
			newPortion.Repair(save)
		}
		mediaSize = portions.fold(0L) { mediaSize, portion ->  mediaSize + portion.portionMediaSize }
	}

	/**
	 * Gets the last chunk cache data of the not flushed portion, or an empty array.
	 */
	fun GetLastChunkCache() = __LastNotFlushedPortion?.GetLastChunkCache() ?: ByteArray(0)

	/**
	 * Gets the offset of a portion inside the entire image media.
	 */
	fun GetPortionMediaOffset(portion: EWFDataPortion): Long {
		var offset: Long = 0;
		// A portion not in the list gets the total media size.
		for (p in portions) {
			if (p == portion) {
				break;
			}
			offset += p.portionMediaSize
		}
		return offset
	}
}
