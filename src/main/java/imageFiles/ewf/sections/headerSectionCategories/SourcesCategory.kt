package imageFiles.ewf.sections.headerSectionCategories

/**
 * Passes its own KClass to the generic base. Every field starts as an empty string, and each
 * setter stores what CheckMaxLength returns rather than the raw input.
 */
class SourcesCategory : Category<SourcesCategory>(SourcesCategory::class) {
    var p: String = ""
        set(value) {
            // The property reference tells CheckMaxLength which field is being set, so each
            // property gets its own check.
            field = CheckMaxLength(value, this::p)
        }
    var n: String = ""
        set(value) {
            field = CheckMaxLength(value, this::n)
        }
    var Identifier: String = ""
        set(value) {
            field = CheckMaxLength(value, this::Identifier)
        }
    var EvidenceNumber: String = ""
        set(value) {
            field = CheckMaxLength(value, this::EvidenceNumber)
        }
    var TotalBytes: String = ""
        set(value) {
            field = CheckMaxLength(value, this::TotalBytes)
        }
    var LogicalOffset: String = ""
        set(value) {
            field = CheckMaxLength(value, this::LogicalOffset)
        }
    var PhysicalOffset: String = ""
        set(value) {
            field = CheckMaxLength(value, this::PhysicalOffset)
        }
    var AcquireHash: String = ""
        set(value) {
            field = CheckMaxLength(value, this::AcquireHash)
        }

    var sh: String = ""
        set(value) {
            field = CheckMaxLength(value, this::sh)
        }
    var Guid: String = ""
        set(value) {
            field = CheckMaxLength(value, this::Guid)
        }
    var pgu: String = ""
        set(value) {
            field = CheckMaxLength(value, this::pgu)
        }
    var AcquiredDate: String = ""
        set(value) {
            field = CheckMaxLength(value, this::AcquiredDate)
        }

}
