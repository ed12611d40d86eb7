/*
 * Builds a GPT header and turns it into one device sector. Create fills the fields from the device
 * size and the partition entry list, and stores a CRC of the serialized entry list. It then
 * serializes the header once with a zero header CRC, checksums the first 92 bytes and writes that
 * value back into the mutable CRC field. Callers must call GetProcessedSectors again to get the
 * final bytes.
 */
package fileSystems.exFat.formatting.gpt

import FileSystems.BlockDevice.ATADiskBlockDevice
import common.PutUUIDInMixedEndian
import common.extensions.putUInt
import common.extensions.putULong
import java.nio.ByteBuffer
import java.util.zip.CRC32

class GPTHeader private constructor(
    val Signature: ByteArray,
    val Revision: UInt,
    val HeaderSize: UInt,
    var HeaderCrc32: UInt,
    val Reserved: UInt,
    val MyLBA: ULong,
    val AlternateLba: ULong,
    val FirstUsableLba: ULong,
    val LastUsableLba: ULong,
    val DiskGUID: java.util.UUID,
    val PartitionEntryLBA: ULong,
    val NumberOfPartitionEntries: UInt,
    val SizeOfPartitionEntry: UInt,
    val PartitionEntryArrayCrc32: UInt,
) : GPTStructure() {

    companion object {
        /**
         * Reserved sectors at the end of the disk. LastUsableLba stops one sector plus these 33
         * before the end, and GPTWriting places the backup entry array 33 sectors before the end.
         */
        const val BACKUP_HEADER_AND_PARTITION_LIST_SIZE_IN_512_SECTORS = 33
        const val FIRST_USABLE_LBA = 34L;

        fun Create(
            myLba: Long,
            alternateLba: Long,
            diskGuid: java.util.UUID,
            partitionEntryLba: Long,
            partitionEntryList: GPTPartitionEntryList,
            device: ATADiskBlockDevice
        ) : GPTHeader{
            // With 1000 sectors, LastUsableLba is 1000 - 1 - 33 = 966. The entry-array CRC covers
            // every sector the list yields for this sector size.
            val header = GPTHeader(
                byteArrayOf('E'.code.toByte(), 'F'.code.toByte(), 'I'.code.toByte(), ' '.code.toByte(), 'P'.code.toByte(), 'A'.code.toByte(), 'R'.code.toByte(), 'T'.code.toByte()),
                65536u,
                92u,
                0u,
                0u,
                myLba.toULong(),
                alternateLba.toULong(),
                FIRST_USABLE_LBA.toULong(),
                (device.GetSectorCount() - 1 - BACKUP_HEADER_AND_PARTITION_LIST_SIZE_IN_512_SECTORS).toULong(),
                diskGuid,
                partitionEntryLba.toULong(),
                partitionEntryList.EntryCount.toUInt(),
                partitionEntryList.SizeOfOneEntry.toUInt(),
                Crc32(partitionEntryList.GetProcessedSectors(device.sectorSize))
            )
            // The header checksum covers only the 92-byte header, computed while its CRC field is still zero
            val calculatedHeaderCrc = Crc32(
                header.GetProcessedSectors(device.sectorSize).map { it.limit(92); it }
            )
            header.HeaderCrc32 = calculatedHeaderCrc
            return header
        }

        /**
         * Feeds every buffer into one CRC32 in sequence order, so the result covers the buffers as
         * if they were joined end to end, and returns the 32-bit value as UInt.
         */
        private fun Crc32(sequence : Sequence<ByteBuffer>) =
            CRC32().run {
                sequence.forEach {
                    this.update(it)
                }
                value.toUInt()
            }
    }

    /**
     * Writes the fields in on-disk order, 92 bytes in all, into a buffer one device sector long.
     * The disk GUID is written in mixed-endian form.
     */
    override fun GetProcessedSectors(deviceSectorSize: Int): Sequence<ByteBuffer> = sequenceOf(
        AllocateBuffer( deviceSectorSize) {
            it.put(Signature)
            it.putUInt(Revision)
            it.putUInt(HeaderSize)
            it.putUInt(HeaderCrc32)
            it.putUInt(Reserved)
            it.putULong(MyLBA)
            it.putULong(AlternateLba)
            it.putULong(FirstUsableLba)
            it.putULong(LastUsableLba)
            it.PutUUIDInMixedEndian(DiskGUID)
            it.putULong(PartitionEntryLBA)
            it.putUInt(NumberOfPartitionEntries)
            it.putUInt(SizeOfPartitionEntry)
            it.putUInt(PartitionEntryArrayCrc32)
        }
    )
}
