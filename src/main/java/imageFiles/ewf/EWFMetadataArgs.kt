/*
 * Holds seven metadata text fields. The constructor passes each argument through
 * ReplaceInvalidChars before storing it, so tabs become spaces. Assigning a property later does
 * not repeat that replacement.
 */
package imageFiles.ewf

class EWFMetadataArgs(
    caseNumber: String, description: String, evidenceNumber: String,
    examinerName: String, notes: String, model: String, serial: String
) {
    var caseNumber: String = caseNumber.ReplaceInvalidChars()
    var description: String = description.ReplaceInvalidChars()
    var evidenceNumber: String = evidenceNumber.ReplaceInvalidChars()
    var examinerName: String = examinerName.ReplaceInvalidChars()
    var notes: String = notes.ReplaceInvalidChars()
    var model: String = model.ReplaceInvalidChars()
    var serial: String = serial.ReplaceInvalidChars()

    /**
     * Applies each map entry in turn to the running result, so "a\tb" becomes "a b".
     */
    private fun String.ReplaceInvalidChars(): String {
        val invalidChars = mapOf("\t" to " ")
        var resultStr: String = this

        invalidChars.forEach {
            resultStr = resultStr.replace(it.key, it.value)
        }

        return resultStr
    }

    companion object {
        /**
         * Builds an instance with every field set to the empty string.
         */
        fun Empty(): EWFMetadataArgs
            = EWFMetadataArgs("", "", "", "", "", "", "")
    }
}
