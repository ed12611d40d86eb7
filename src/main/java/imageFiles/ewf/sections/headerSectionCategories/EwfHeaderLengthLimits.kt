/*
 * Header field character limits, each a multiple of Model's 50; Notes allows 16 × 50 = 800.
 */
package imageFiles.ewf.sections.headerSectionCategories

object EwfHeaderLengthLimits {
	const val Model = 50
	const val Serial = Model
	const val Notes = 16 * Model
	const val Description = 19 * Model
	const val ExaminerName = Model
	const val EvidenceNumber = 2 * Model
	const val CaseNumber = EvidenceNumber
}
