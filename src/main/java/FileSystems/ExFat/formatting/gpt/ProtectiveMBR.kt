package fileSystems.exFat.formatting.gpt

import common.extensions.skip
import java.nio.ByteBuffer

class ProtectiveMBR private constructor(
    val ByteCode: ByteArray, // (Non-Bootable disk) or Bootcode (Bootable disk)
    val UniqueMBRDiskSignature: Int,
    val Unknown: Short, // 0x0000 unknown
    val Partition: ProtectiveMBRPartitionRecord, // Contains information regarding the GPT Partition. (LBA of the GPT partition table header and size of the GPT partition)
    val Signature: Short) : GPTStructure(){
    companion object {
        private const val MAX_PARTITION_COUNT = 4

        fun Create(partition: ProtectiveMBRPartitionRecord): ProtectiveMBR = ProtectiveMBR(
            ByteArray(440),
            0,
            0,
            partition,
            (-21931)
                .toShort()    //The signature of the legacy MBR. This field shall be 0xAA55.
        )
    }

    /**
     * Fields fill 440 + 4 + 2 + 16 + 48 + 2 = 512 bytes, which puts the signature at byte offset
     * 510.
     */
    override fun GetProcessedSectors(deviceSectorSize: Int): Sequence<ByteBuffer> =
        sequenceOf(AllocateBuffer(deviceSectorSize) {
            //The contents of the boot code and data area are not used by this specification.
            //A boot loader can use these areas for boot code however.
            it.put(ByteCode)

            it.putInt(UniqueMBRDiskSignature)
            it.putShort(Unknown)
            Partition.PutInBuffer(it)
            // The remaining partition records stay empty
            it.skip((MAX_PARTITION_COUNT - 1) * ProtectiveMBRPartitionRecord.PARTITION_RECORD_SIZE)
            it.putShort(Signature)
        })
}
