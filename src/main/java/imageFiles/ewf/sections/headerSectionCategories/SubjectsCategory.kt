package imageFiles.ewf.sections.headerSectionCategories

/**
 * This follows the sources pattern: every field defaults to empty, and each assignment goes
 * through CheckMaxLength with that field's own reference.
 */
class SubjectsCategory : Category<SubjectsCategory>(SubjectsCategory::class) {
    var p: String = ""
        set(value) {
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
    var Number: String = ""
        set(value) {
            field = CheckMaxLength(value, this::Number)
        }
    var Comment: String = ""
        set(value) {
            field = CheckMaxLength(value, this::Comment)
        }
    var Guid: String = ""
        set(value) {
            field = CheckMaxLength(value, this::Guid)
        }

}
