package FileSystems.ExFat.Format;

import common.ByteBufferKt;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Structure used in a GUID Partition Table (GPT) to hold information about one partition.
 */
public class GPTPartitionEntry {
    private GPTPartitionEntry(
            UUID partitionTypeGuid,
            UUID uniquePartitionGuid,
            long startingLba,
            long endingLbaInclusive,
            long attributes,
            byte[] partitionName) {
        __PartitionTypeGuid = partitionTypeGuid;
        __UniquePartitionGuid = uniquePartitionGuid;
        __StartingLba = startingLba;
        __EndingLbaInclusive = endingLbaInclusive;
        __Attributes = attributes;
        __PartitionName = partitionName;
    }


    private final UUID __PartitionTypeGuid;
    private final UUID __UniquePartitionGuid;
    private final long __StartingLba;
    private final long __EndingLbaInclusive;
    private final long __Attributes;
    private final byte[] __PartitionName;



    /**
     * Basic data partition type GUID, the type used for exFAT partitions.
     */
    private static final UUID MICROSOFT_BASIC_DATA_UUID_CODE = UUID.fromString("EBD0A0A2-B9E5-4433-87C0-68B6B72699C7");
    private static final int EXFAT_STARTING_LBA = 2048; // Starting LBA of ExFat, aligned to 1MB.
    /**
     * At least 128 bytes long, but there are often bigger entries containing more data.
     */
    public static final int ENTRY_SIZE = 128;

    /**
     * Creates a default exFAT partition.
     * @param deviceEndLba Last (logical) LBA of the entire device (including GPTs).
     */
    public static GPTPartitionEntry ExFat(long deviceEndLba) {
        // The ending LBA reserves the backup GPT. For example, deviceEndLba 999,999 gives an end
        // of 999,966 and 997,919 sectors from LBA 2048.
        return new GPTPartitionEntry(
                MICROSOFT_BASIC_DATA_UUID_CODE,
                UUID.randomUUID(),
                EXFAT_STARTING_LBA,
                deviceEndLba - 33,
                0,
                new byte[ENTRY_SIZE - 56]);
    }

    /**
     * Writes exactly ENTRY_SIZE bytes: 16 + 16 + 8 + 8 + 8 = 56, plus a 72-byte name. putLong uses
     * the buffer's byte order, which must be little-endian for GPT fields.
     */
    public void PutInBuffer(ByteBuffer buffer) {
        ByteBufferKt.PutUUIDInMixedEndian(buffer, __PartitionTypeGuid);
        ByteBufferKt.PutUUIDInMixedEndian(buffer, __UniquePartitionGuid);
        buffer.putLong(__StartingLba);
        buffer.putLong(__EndingLbaInclusive);
        buffer.putLong(__Attributes);
        buffer.put(__PartitionName);
    }

    public long SectorCount() {
        // The end is inclusive, hence the +1.
        return __EndingLbaInclusive - __StartingLba + 1;
    }

    public long StartingLba() {
        return __StartingLba;
    }
}
