/*
 * Reports a byte alignment and how far data overflows it.
 */
package imageFiles.ewf.l01

interface IWithAlignment {
    fun AlignmentOverflowInBytes(): Int

    fun getAlignmentInBytes(): Int
}
