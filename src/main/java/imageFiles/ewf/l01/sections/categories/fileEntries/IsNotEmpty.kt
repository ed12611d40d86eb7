/*
 * Stateless singleton predicate that accepts any string with at least one character.
 */
package imageFiles.ewf.l01.sections.categories.fileEntries

private object IsNotEmpty : (String) -> Boolean {
    override operator fun invoke(value: String): Boolean = value.isNotEmpty()
}
