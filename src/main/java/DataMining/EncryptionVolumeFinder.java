package DataMining;

import Common.Block;
import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Looks for encrypted volumes in the sectors the imager reads. BitLocker marks both its volume
 * header (the boot sector of the volume, "-FVE-FS-" as OEM ID at offset 3 and 55 AA at offset
 * 510) and its FVE metadata blocks ("-FVE-FS-" at offset 0, version 1 or 2 at offset 10, the
 * volume's GUID at offset 80) with the same text. The sector size of a block is the buffer's
 * Size() divided by the block's sector count.
 */
public final class EncryptionVolumeFinder {

    /**
     * Type of volume in the second element of FindEncryptedSignatures' result.
     */
    public static final long BITLOCKER = 0;

    private static final byte[] BITLOCKER_SIGNATURE = "-FVE-FS-".getBytes(StandardCharsets.US_ASCII);
    private static final int VOLUME_HEADER_SIGNATURE_OFFSET = 3;
    private static final int BOOT_SIGNATURE_OFFSET = 510;
    private static final int METADATA_VERSION_OFFSET = 10;
    private static final int METADATA_VOLUME_GUID_OFFSET = 80;
    private static final int GUID_SIZE = 16;

    private EncryptionVolumeFinder() {
    }

    /**
     * Returns { LBA, BITLOCKER } for the first sector of the block that is a BitLocker volume
     * header, null when there is none or the buffer holds no data.
     */
    public static long[] FindEncryptedSignatures(CopyBuffer buffer, Block block) {
        int sectorSize = SectorSize(buffer, block);

        if (sectorSize < BOOT_SIGNATURE_OFFSET + 2) {
            return null;
        }

        ByteBuffer data = buffer.Buffer();

        for (int i = 0; i < block.CountAsInt(); i++) {
            int sector = i * sectorSize;

            if (StartsWith(data, sector + VOLUME_HEADER_SIGNATURE_OFFSET, BITLOCKER_SIGNATURE)
                    && data.get(sector + BOOT_SIGNATURE_OFFSET) == (byte) 0x55
                    && data.get(sector + BOOT_SIGNATURE_OFFSET + 1) == (byte) 0xAA) {
                return new long[] { block.LBA() + i, BITLOCKER };
            }
        }

        return null;
    }

    /**
     * GUIDs of the BitLocker volumes whose FVE metadata blocks start in the block, in the form
     * "4967D63B-2E29-4AD8-8399-F6A339E3D001", one per metadata block found; empty when there is
     * none.
     */
    public static String[] GetVolumeGUID(CopyBuffer buffer, Block block) {
        ArrayList<String> result = new ArrayList<>();
        int sectorSize = SectorSize(buffer, block);

        if (sectorSize < METADATA_VOLUME_GUID_OFFSET + GUID_SIZE) {
            return new String[0];
        }

        ByteBuffer data = buffer.Buffer();

        for (int i = 0; i < block.CountAsInt(); i++) {
            int sector = i * sectorSize;

            if (!StartsWith(data, sector, BITLOCKER_SIGNATURE)) {
                continue;
            }

            int version = (data.get(sector + METADATA_VERSION_OFFSET) & 0xFF)
                    | ((data.get(sector + METADATA_VERSION_OFFSET + 1) & 0xFF) << 8);

            if (version == 1 || version == 2) {
                result.add(FormatGuid(data, sector + METADATA_VOLUME_GUID_OFFSET));
            }
        }

        return result.toArray(new String[0]);
    }

    private static int SectorSize(CopyBuffer buffer, Block block) {
        Preconditions.checkNotNull(buffer, "buffer");
        Preconditions.checkNotNull(block, "block");

        if (buffer.Buffer() == null || block.Count() <= 0) {
            return 0;
        }

        return Math.min(buffer.Size(), buffer.Buffer().capacity()) / block.CountAsInt();
    }

    private static boolean StartsWith(ByteBuffer data, int offset, byte[] signature) {
        for (int i = 0; i < signature.length; i++) {
            if (data.get(offset + i) != signature[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * The first three fields of a GUID are stored little-endian, the last eight bytes in order.
     */
    private static String FormatGuid(ByteBuffer data, int offset) {
        StringBuilder result = new StringBuilder(36);

        AppendReversed(result, data, offset, 4);
        result.append('-');
        AppendReversed(result, data, offset + 4, 2);
        result.append('-');
        AppendReversed(result, data, offset + 6, 2);
        result.append('-');
        AppendInOrder(result, data, offset + 8, 2);
        result.append('-');
        AppendInOrder(result, data, offset + 10, 6);

        return result.toString();
    }

    private static void AppendReversed(StringBuilder result, ByteBuffer data, int offset, int length) {
        for (int i = length - 1; i >= 0; i--) {
            result.append(String.format("%02X", data.get(offset + i)));
        }
    }

    private static void AppendInOrder(StringBuilder result, ByteBuffer data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            result.append(String.format("%02X", data.get(offset + i)));
        }
    }
}
