package imageFiles.ewf.sections

enum class SectionType {
	Header,
	Header2,
	Volume,
	Sectors,
	Table,
	Table2,
	Data,
	Error2,
	Digest,
	Hash,
	Ltypes,
	Ltree,
	Map,
	Done,
	Next,
	CorruptedSectors,
	;

	companion object {
		fun fromString(s: String): SectionType {
			return try {
				// Only the first letter is uppercased, so "header2" maps to Header2; any other
				// casing throws.
				valueOf(s.replaceFirstChar { it.uppercase() })
			} catch (ex: Exception) {
					//Section names that match no known type are not supported
					throw NotImplementedError()
			}
		}
	}

	override fun toString() =
		super.toString().lowercase()
}
