/*
 * Media flag bytes; from throws NoSuchElementException when none match.
 */
package imageFiles.ewf.enums

enum class EWFMediaFlags(val value: Byte) {
    Logical(0x01),
    Physical(0x03),
    Zero(0x00);

    companion object {
        fun from(findValue: Byte): EWFMediaFlags = values().first{ it.value == findValue }
    }
}
