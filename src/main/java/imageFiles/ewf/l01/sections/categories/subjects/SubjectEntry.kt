/*
 * Gives a subject tree entry typed id, number, comment and guid properties, each bound by a
 * TreeEntry delegate to its column key.
 */
package imageFiles.ewf.l01.sections.categories.subjects

import imageFiles.ewf.l01.sections.categories.TreeEntry

class SubjectEntry(types: List<String>) : TreeEntry<SubjectEntry>(types, ::SubjectEntry) {
    override val FirstLineUnknown: String = "0"

    var Id by long("id")
    var Number by long("nu")
    val Comment by string("co")
    var Guid by string("gu")
}
