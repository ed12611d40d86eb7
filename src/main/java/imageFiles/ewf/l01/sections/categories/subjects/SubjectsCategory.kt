/*
 * Defines the subject category's identifier and column list, and builds its entries as
 * SubjectEntry. The root entry's IsParent is set to an empty string when the category is
 * constructed.
 */
package imageFiles.ewf.l01.sections.categories.subjects

import imageFiles.ewf.l01.sections.categories.TreeCategory

class SubjectsCategory(types: List<String> = TYPES) : TreeCategory<SubjectsCategory, SubjectEntry>(types, ::SubjectEntry) {
    companion object {
        const val ID = "sub"
        val TYPES = listOf("p", "n", "id", "nu", "co", "gu")
    }

    init { rootEntry.IsParent="" }

    override val CategoryId: String = ID
}
