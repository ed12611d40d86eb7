package imageFiles.ewf.sections.headerSectionCategories

/**
 * Every property starts as an empty string, so an unset value reads back as empty rather than
 * null.
 */
class MainCategory : Category<MainCategory>(MainCategory::class) {
    /**
     * Each setter stores CheckMaxLength's result, not the raw assignment. It passes the property
     * reference so the check is tied to that property.
     */
    var Description:String = ""
        set(value) {field = CheckMaxLength(value, ::Description)}

    var CaseNumber:String = ""
        set(value) {field = CheckMaxLength(value, ::CaseNumber)}

    var EvidenceNumber:String = ""
        set(value) {field = CheckMaxLength(value, ::EvidenceNumber)}

    var ExaminerName:String = ""
        set(value) {field = CheckMaxLength(value, ::ExaminerName)}

    var Notes:String = ""
        set(value) {field = CheckMaxLength(value, ::Notes)}

    var Model:String = ""
        set(value) {field = CheckMaxLength(value, ::Model)}

    var Serial:String = ""
        set(value) {field = CheckMaxLength(value, ::Serial)}

    var Label:String = ""
        set(value) {field = CheckMaxLength(value, ::Label)}

    var Version:String = ""
        set(value) {field = CheckMaxLength(value, ::Version)}

    var AcquiryOs:String = ""
        set(value) {field = CheckMaxLength(value, ::AcquiryOs)}

    var AcquiredDate:String = ""
        set(value) {field = CheckMaxLength(value, ::AcquiredDate)}

    var SystemDate:String = ""
        set(value) {field = CheckMaxLength(value, ::SystemDate)}

    var PasswordHash:String = ""
        set(value) {field = CheckMaxLength(value, ::PasswordHash)}

    var Pid:String = ""
        set(value) {field = CheckMaxLength(value, ::Pid)}

    var dc:String = ""
        set(value) {field = CheckMaxLength(value, ::dc)}

    var ext:String = ""
        set(value) {field = CheckMaxLength(value, ::ext)}
}
