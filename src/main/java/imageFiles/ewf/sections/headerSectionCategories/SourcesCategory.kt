/*
 * Holds the sources category of a header section as twelve string properties, each tagged with a
 * @CategoryId key and starting empty. Every setter passes the incoming value to CheckMaxLength
 * along with a reference to the property itself, and stores what that call returns, so the backing
 * field holds the checked result rather than the raw input.
 */
package imageFiles.ewf.sections.headerSectionCategories

class SourcesCategory : Category<SourcesCategory>(SourcesCategory::class) {
    @CategoryId("p")
    var p: String = ""
        set(value) {
            // The property reference tells CheckMaxLength which property the value is meant for.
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
    @CategoryId("ev")
    var EvidenceNumber: String = ""
        set(value) {
            field = CheckMaxLength(value, this::EvidenceNumber)
        }
    /**
     * TotalBytes, the offsets and AcquiredDate are held as plain strings too, so any conversion to
     * numbers or dates happens outside this class.
     */
    @CategoryId("tb")
    var TotalBytes: String = ""
        set(value) {
            field = CheckMaxLength(value, this::TotalBytes)
        }
    @CategoryId("lo")
    var LogicalOffset: String = ""
        set(value) {
            field = CheckMaxLength(value, this::LogicalOffset)
        }
    @CategoryId("po")
    var PhysicalOffset: String = ""
        set(value) {
            field = CheckMaxLength(value, this::PhysicalOffset)
        }
    @CategoryId("ah")
    var AcquireHash: String = ""
        set(value) {
            field = CheckMaxLength(value, this::AcquireHash)
        }

    @CategoryId("sh")
    var sh: String = ""
        set(value) {
            field = CheckMaxLength(value, this::sh)
        }
    @CategoryId("gu")
    var Guid: String = ""
        set(value) {
            field = CheckMaxLength(value, this::Guid)
        }
    @CategoryId("pgu")
    var pgu: String = ""
        set(value) {
            field = CheckMaxLength(value, this::pgu)
        }
    @CategoryId("aq")
    var AcquiredDate: String = ""
        set(value) {
            field = CheckMaxLength(value, this::AcquiredDate)
        }

}
