/*
 * One node of the permissions tree. Its child nodes come from this same constructor, and each
 * named property is delegated to one of the category's string columns.
 */
package imageFiles.ewf.l01.sections.categories.permissions

import imageFiles.ewf.l01.sections.categories.TreeEntry

class PermissionsCategoryEntry(types: List<String>)
    : TreeEntry<PermissionsCategoryEntry>(types, ::PermissionsCategoryEntry) {

    override val FirstLineUnknown: String = "0"
    var Name by string("n")
    var SecurityIdentifier by string("s")
    var PropertyType by string("pr", PermissionType.Unknown.Value)
    var AccessMask by string("nta")
    var Unknown by string("nti")

}
