/*
 * Holds the subjects category of a header section as six string properties keyed by @CategoryId,
 * each initially empty. As in the sources category, every setter stores the result of
 * CheckMaxLength applied to the new value and the property's own reference.
 */
package imageFiles.ewf.sections.headerSectionCategories

class SubjectsCategory : Category<SubjectsCategory>(SubjectsCategory::class) {
    @CategoryId("p")
    var p: String = ""
        set(value) {
            field = CheckMaxLength(value, this::p)
        }
    @CategoryId("n")
    var n: String = ""
        set(value) {
            field = CheckMaxLength(value, this::n)
        }
    @CategoryId("id")
    var Identifier: String = ""
        set(value) {
            field = CheckMaxLength(value, this::Identifier)
        }
    @CategoryId("nu")
    var Number: String = ""
        set(value) {
            field = CheckMaxLength(value, this::Number)
        }
    @CategoryId("co")
    var Comment: String = ""
        set(value) {
            field = CheckMaxLength(value, this::Comment)
        }
    @CategoryId("gu")
    var Guid: String = ""
        set(value) {
            field = CheckMaxLength(value, this::Guid)
        }

}
