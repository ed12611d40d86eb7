package de.zalteno.fs.exfat;

import de.zalteno.fs.BlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The boot sector of an exFAT volume that starts at a given sector of a block device, with the
 * cluster arithmetic and the FAT access built on it. FAT entries changed by setFATValue stay in
 * memory, sector by sector, until flush writes them; getFATValue sees them before that.
 */
public final class ExFatSuperBlock {

    private static final String FILE_SYSTEM_NAME = "EXFAT   ";

    private static final int FAT_ENTRY_SIZE = 4;

    private final DeviceAccess da;

    /**
     * Device sector where the volume starts, in 512-byte sectors.
     */
    private final long partitionStart;

    private final long fatOffset;

    private final long clusterHeapOffset;

    private final long clusterCount;

    private final long rootDirectoryCluster;

    private final int bytesPerSector;

    private final int bytesPerCluster;

    /**
     * Changed FAT sectors keyed by device sector number, written in ascending order by flush.
     */
    private final Map<Long, ByteBuffer> changedFatSectors = new TreeMap<>();

    private ExFatSuperBlock(DeviceAccess da, long partitionStart, ByteBuffer bootSector) {
        this.da = da;
        this.partitionStart = partitionStart;
        this.fatOffset = DeviceAccess.getUint32(bootSector, 0x50);
        this.clusterHeapOffset = DeviceAccess.getUint32(bootSector, 0x58);
        this.clusterCount = DeviceAccess.getUint32(bootSector, 0x5C);
        this.rootDirectoryCluster = DeviceAccess.getUint32(bootSector, 0x60);
        this.bytesPerSector = 1 << DeviceAccess.getUint8(bootSector, 0x6C);
        this.bytesPerCluster = bytesPerSector << DeviceAccess.getUint8(bootSector, 0x6D);
    }

    /**
     * Reads the main boot sector at startSector. A sector without the "EXFAT   " name is not an
     * exFAT volume and throws.
     */
    public static ExFatSuperBlock read(BlockDevice dev, long startSector) throws IOException {
        final DeviceAccess da = new DeviceAccess(dev, dev.deviceLock());
        final ByteBuffer bootSector = ByteBuffer.allocateDirect(DeviceAccess.SECTOR_SIZE);
        bootSector.order(ByteOrder.LITTLE_ENDIAN);
        da.read(bootSector, startSector * DeviceAccess.SECTOR_SIZE);

        final byte[] name = new byte[FILE_SYSTEM_NAME.length()];
        bootSector.position(3);
        bootSector.get(name);
        if (!FILE_SYSTEM_NAME.equals(new String(name, StandardCharsets.US_ASCII))) {
            throw new IOException("not an exFAT volume at sector " + startSector);
        }

        final ExFatSuperBlock sb = new ExFatSuperBlock(da, startSector, bootSector);
        if (sb.bytesPerSector != DeviceAccess.SECTOR_SIZE) {
            throw new IOException("unsupported exFAT sector size " + sb.bytesPerSector);
        }
        return sb;
    }

    public DeviceAccess getDeviceAccess() {
        return da;
    }

    public long getPartitionStart() {
        return partitionStart;
    }

    public long getClusterCount() {
        return clusterCount;
    }

    public int getBytesPerCluster() {
        return bytesPerCluster;
    }

    public long getRootDirectoryCluster() {
        return rootDirectoryCluster;
    }

    private long volumeOffset() {
        return partitionStart * DeviceAccess.SECTOR_SIZE;
    }

    /**
     * Device byte offset of a cluster. Cluster 2 is the first cluster of the heap.
     */
    public long clusterToOffset(long cluster) {
        return volumeOffset() + clusterHeapOffset * bytesPerSector
                + (cluster - Cluster.FIRST_DATA_CLUSTER) * bytesPerCluster;
    }

    /**
     * The cluster that holds the given device byte offset.
     */
    public long offsetToCluster(long offset) {
        return Cluster.FIRST_DATA_CLUSTER
                + (offset - volumeOffset() - clusterHeapOffset * bytesPerSector) / bytesPerCluster;
    }

    private long fatEntryOffset(long cluster) {
        return volumeOffset() + fatOffset * bytesPerSector + cluster * FAT_ENTRY_SIZE;
    }

    /**
     * The FAT entry of a cluster: the next cluster of its chain, or a value above
     * Cluster.LAST_VALID at the chain's end.
     */
    public long getFATValue(long cluster) throws IOException {
        Cluster.checkValid(cluster, this);
        final long offset = fatEntryOffset(cluster);
        final ByteBuffer changed = changedFatSectors.get(offset / DeviceAccess.SECTOR_SIZE);
        if (changed != null) {
            return DeviceAccess.getUint32(changed, (int) (offset % DeviceAccess.SECTOR_SIZE));
        }
        final ByteBuffer entry = ByteBuffer.allocateDirect(FAT_ENTRY_SIZE);
        entry.order(ByteOrder.LITTLE_ENDIAN);
        da.read(entry, offset);
        return DeviceAccess.getUint32(entry, 0);
    }

    public void setFATValue(long cluster, long value) throws IOException {
        Cluster.checkValid(cluster, this);
        final long offset = fatEntryOffset(cluster);
        final long sector = offset / DeviceAccess.SECTOR_SIZE;
        ByteBuffer buffer = changedFatSectors.get(sector);
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(DeviceAccess.SECTOR_SIZE);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            da.read(buffer, sector * DeviceAccess.SECTOR_SIZE);
            changedFatSectors.put(sector, buffer);
        }
        DeviceAccess.setUint32(buffer, (int) (offset % DeviceAccess.SECTOR_SIZE), value);
    }

    /**
     * Writes the FAT sectors changed since the last flush.
     */
    public void flush() throws IOException {
        for (Map.Entry<Long, ByteBuffer> sector : changedFatSectors.entrySet()) {
            final ByteBuffer buffer = sector.getValue();
            buffer.clear();
            da.write(buffer, sector.getKey() * DeviceAccess.SECTOR_SIZE);
        }
        changedFatSectors.clear();
    }
}
