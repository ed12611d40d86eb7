/*
 * Media type bytes; From throws NoSuchElementException for any unlisted value.
 */
package imageFiles.ewf.enums

enum class EWFMediaType(val value: Byte) {
    Removable(0x00),
    Fixed(0x01),
    Optical(0x03),
    Logical(0x0e),
    Memory(0x10);

    companion object {
        fun From(findValue: Byte): EWFMediaType = values().first{ it.value == findValue }
    }
}
