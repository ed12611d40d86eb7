/*
 * Holds the "srce" tree category, whose root gets one SourcesCategoryEntry per source device. The
 * category and its entries share the TYPES column keys.
 */
package imageFiles.ewf.l01.sections.categories.sources

import imageFiles.ewf.l01.sections.categories.TreeCategory

class SourcesCategory(types : List<String> = TYPES) : TreeCategory<SourcesCategory, SourcesCategoryEntry>(
    types, ::SourcesCategoryEntry
){

    companion object {
        const val ID = "srce"

        /**
         * There are 21 keys, passed to TreeCategory together with the entry constructor.
         */
        val TYPES = listOf(
            "p",
            "n",
            "id",
            "ev",
            "do",
            "loc",
            "se",
            "mfr",
            "mo",
            "tb",
            "lo",
            "po",
            "ah",
            "sh",
            "gu",
            "pgu",
            "aq",
            "ip",
            "si",
            "ma",
            "dt",
        )
    }

    override val CategoryId: String = ID

    /**
     * Every entry gets the same evidence number and acquisition time, added in list order. An
     * empty list adds nothing.
     */
    fun Fill(
        evidenceNumber: String,
        acquisitionDateTime: String,
        sources: List<L01SourceDevice>
    ) {

        sources.forEach {
            rootEntry.entries.Add(
                it.CreateSourcesCategoryEntry(evidenceNumber, acquisitionDateTime, Types)
            )
        }

    }

    fun GetSources() = rootEntry.entries.getAll()

}
