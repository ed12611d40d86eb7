/*
 * Permission entry kinds, each paired with the text that an entry stores in "pr".
 */
package imageFiles.ewf.l01.sections.categories.permissions

enum class PermissionType(val Value: String) {
    OwnerOrCategoryRoot(""),  Group("1"), Allow("2"), Other("6"), Unknown("10")
}
