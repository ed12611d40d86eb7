/*
 * Builds the root directory entry for the volume label, storing the label as zero-padded UTF-16LE
 * bytes in a fixed-size field.
 */
package fileSystems.exFat.formatting.exFatStructures

import common.extensions.putUByte

import java.nio.ByteBuffer

class VolumeLabelRootDirectoryEntry(val EntryType: UByte, val CharacterCount: UByte, val VolumeLabel: ByteArray, val Reserved: ByteArray)
    : IRootDirectoryEntry {
    override fun PutInBuffer(buffer: ByteBuffer) {
        buffer.putUByte(EntryType)
        buffer.putUByte(CharacterCount)
        buffer.put(VolumeLabel)
        buffer.put(Reserved)
    }

    companion object {
        public fun Create(volumeLabel: String): VolumeLabelRootDirectoryEntry {

            val volumeLabelBytes = volumeLabel.toByteArray(charset = Charsets.UTF_16LE)
            // A label longer than 11 UTF-16 units exceeds 22 bytes and throws
            // IllegalArgumentException.
            require(volumeLabelBytes.size <= VOLUME_LABEL_SIZE)

            val fullVolumeLabelBytes = ByteArray(VOLUME_LABEL_SIZE)
            // Bytes the label does not fill stay zero: "DATA" fills 8 bytes and leaves 14 zero
            // bytes.
            volumeLabelBytes.forEachIndexed { index, b -> fullVolumeLabelBytes[index] = b }

            return VolumeLabelRootDirectoryEntry(
                EntryType = 3.toUByte() or IRootDirectoryEntry.EXFAT_ENTRY_VALID,
                CharacterCount = volumeLabel.length.toUByte(),
                VolumeLabel = fullVolumeLabelBytes,
                Reserved = ByteArray(8)
            )
        }

        /** The size of the volume label, in bytes. Standard limit for exFAT is up to 11 characters; i.e. 22 bytes. */
        private const val VOLUME_LABEL_SIZE = 22
    }

}
