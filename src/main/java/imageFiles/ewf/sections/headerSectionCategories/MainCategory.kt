/*
 * Holds the main header category of an EWF image as string properties, each mapped to a short
 * identifier through @CategoryId. Every setter stores whatever CheckMaxLength returns for the new
 * value and the property's own reference, so the property's declared limit can be consulted on
 * each assignment. All properties start as empty strings.
 */
package imageFiles.ewf.sections.headerSectionCategories

class MainCategory : Category<MainCategory>(MainCategory::class) {
    @CategoryId("a")
    @MaxLength(EwfHeaderLengthLimits.Description)
    var Description:String = ""
        set(value) {field = CheckMaxLength(value, ::Description)}

    @CategoryId("c")
    @MaxLength(EwfHeaderLengthLimits.CaseNumber)
    var CaseNumber:String = ""
        set(value) {field = CheckMaxLength(value, ::CaseNumber)}

    @CategoryId("n")
    @MaxLength(EwfHeaderLengthLimits.EvidenceNumber)
    var EvidenceNumber:String = ""
        set(value) {field = CheckMaxLength(value, ::EvidenceNumber)}

    @CategoryId("e")
    @MaxLength(EwfHeaderLengthLimits.ExaminerName)
    var ExaminerName:String = ""
        set(value) {field = CheckMaxLength(value, ::ExaminerName)}

    @CategoryId("t")
    @MaxLength(EwfHeaderLengthLimits.Notes)
    var Notes:String = ""
        set(value) {field = CheckMaxLength(value, ::Notes)}

    @CategoryId("md")
    @MaxLength(EwfHeaderLengthLimits.Model)
    var Model:String = ""
        set(value) {field = CheckMaxLength(value, ::Model)}

    @CategoryId("sn")
    @MaxLength(EwfHeaderLengthLimits.Serial)
    var Serial:String = ""
        set(value) {field = CheckMaxLength(value, ::Serial)}

    @CategoryId("l")
    var Label:String = ""
        set(value) {field = CheckMaxLength(value, ::Label)}

    @CategoryId("av")
    var Version:String = ""
        set(value) {field = CheckMaxLength(value, ::Version)}

    @CategoryId("ov")
    var AcquiryOs:String = ""
        set(value) {field = CheckMaxLength(value, ::AcquiryOs)}

    @CategoryId("m")
    var AcquiredDate:String = ""
        set(value) {field = CheckMaxLength(value, ::AcquiredDate)}

    @CategoryId("u")
    var SystemDate:String = ""
        set(value) {field = CheckMaxLength(value, ::SystemDate)}

    @CategoryId("p")
    var PasswordHash:String = ""
        set(value) {field = CheckMaxLength(value, ::PasswordHash)}

    /**
     * Ids are not limited to one letter: pid and ext use three, while md, sn, av and ov use two.
     */
    @CategoryId("pid")
    var Pid:String = ""
        set(value) {field = CheckMaxLength(value, ::Pid)}

    @CategoryId("dc")
    var dc:String = ""
        set(value) {field = CheckMaxLength(value, ::dc)}

    @CategoryId("ext")
    var ext:String = ""
        set(value) {field = CheckMaxLength(value, ::ext)}
}
