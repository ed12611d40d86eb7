/*
 * A formatting step that lays out a GPT disk: protective MBR at LBA 0, primary header at 1, entry
 * array from 2, then a backup entry array and a backup header at the end. Both headers share one
 * random disk GUID and the same entry list, and each header points at the other through its
 * alternate LBA.
 */
package fileSystems.exFat.formatting.gpt

import FileSystems.BlockDevice.ATADiskBlockDevice
import FileSystems.ExFat.Format.GPTPartitionEntry
import fileSystems.exFat.formatting.ExFatFormattingStep

class GPTWriting(
    device: ATADiskBlockDevice,
    private val __Entries: List<GPTPartitionEntry>
) : ExFatFormattingStep(device) {

    companion object {
        private const val SECTOR_COUNT_TO_PROCCESS = 67L
    }

    override fun Execute() {
        val diskGuid = java.util.UUID.randomUUID();
        val partitionEntryList = GPTPartitionEntryList(__Entries);

        WriteStructure(
            0,
            ProtectiveMBR.Create(
                ProtectiveMBRPartitionRecord.Create(__Device.GetSectorCount() - 1)
            )
        )
        WriteStructure(
            1,
            GPTHeader.Create(
                myLba = 1,
                alternateLba = __Device.GetSectorCount() -1,
                diskGuid = diskGuid,
                partitionEntryLba = 2,
                partitionEntryList = partitionEntryList,
                device = __Device
            )
        )
        WriteStructure(2, partitionEntryList)

        // With 1000 sectors this gives 1000 - 34 + 1 = 967. That is the same LBA the backup header
        // gives as its entry array start, 1000 - 33.
        val backupPartitionEntryListLba =
            (__Device.GetSectorCount() - (GPTHeader.BACKUP_HEADER_AND_PARTITION_LIST_SIZE_IN_512_SECTORS + 1)) + 1
        WriteStructure(backupPartitionEntryListLba, partitionEntryList)
        WriteStructure(
            __Device.GetSectorCount() - 1,
            GPTHeader.Create(
                myLba = __Device.GetSectorCount() - 1,
                alternateLba = 1,
                diskGuid = diskGuid,
                partitionEntryLba = __Device.GetSectorCount() - GPTHeader.BACKUP_HEADER_AND_PARTITION_LIST_SIZE_IN_512_SECTORS,
                partitionEntryList = partitionEntryList,
                device = __Device
            )
        )
    }

    /**
     * With 512-byte sectors, 67 equals 1 MBR + 1 header + 32 entry sectors, plus 32 backup entry
     * sectors and 1 backup header.
     */
    override fun GetSectorCountToProccess() = SECTOR_COUNT_TO_PROCCESS
}
