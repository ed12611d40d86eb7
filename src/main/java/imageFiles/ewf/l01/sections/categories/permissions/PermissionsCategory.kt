/*
 * Tree-shaped permissions category with the ID "perm". Its column keys default to TYPES, and
 * PermissionsCategoryEntry's constructor builds each entry from those keys.
 */
package imageFiles.ewf.l01.sections.categories.permissions

import imageFiles.ewf.l01.sections.categories.TreeCategory

class PermissionsCategory(types: List<String> = TYPES)
    : TreeCategory<PermissionsCategory, PermissionsCategoryEntry>(types, ::PermissionsCategoryEntry) {

    companion object {
        const val ID = "perm"
        val TYPES = listOf("p", "n", "s", "pr", "nta", "nti")
    }
    override val CategoryId: String = ID

}
