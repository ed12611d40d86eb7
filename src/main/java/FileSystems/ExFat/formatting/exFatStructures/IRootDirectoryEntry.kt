/*
 * Root directory entries write themselves into a sector buffer; ENTRY_SIZE sizes the directory.
 */
package fileSystems.exFat.formatting.exFatStructures

import java.nio.ByteBuffer

interface IRootDirectoryEntry {
    fun PutInBuffer(buffer: ByteBuffer)

    companion object {
        const val ENTRY_SIZE = 32

        val EXFAT_ENTRY_VALID = 0x80u.toUByte()
    }
}
