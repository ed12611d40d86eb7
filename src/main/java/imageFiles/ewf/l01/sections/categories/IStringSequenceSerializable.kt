/*
 * Implemented by types that write themselves out as lines of text.
 */
package imageFiles.ewf.l01.sections.categories

interface IStringSequenceSerializable {
    fun Serialize(): Sequence<String>
}
