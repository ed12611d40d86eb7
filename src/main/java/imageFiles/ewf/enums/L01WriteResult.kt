/*
 * Result codes for a write, one of which is running out of space.
 */
package imageFiles.ewf.enums

enum class L01WriteResult {
    Success,
    WriteError,
    OutOfSpace
}
