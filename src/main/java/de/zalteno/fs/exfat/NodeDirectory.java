package de.zalteno.fs.exfat;

import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import FileSystems.ExFat.ExFATFileNameTooLongException;
import FileSystems.ExFat.ExFATNoFreeClustersException;
import FileSystems.ExFat.ExFatFileAlreadyExists;

import fileSystems.exFat.ExFatEventType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A directory of an exFAT volume. Its entry sets are read on first use; new sets are appended at
 * the end of the directory, which grows by a cluster when full. Names are compared through the
 * volume's up-case table, so lookups ignore case. In the root directory the allocation bitmap and
 * up-case table entries are also picked up.
 */
final class NodeDirectory extends AbstractFsObject implements FsDirectory {

    private static final int TYPE_END = 0x00;

    private static final int TYPE_BITMAP = 0x81;

    private static final int TYPE_UPCASE = 0x82;

    private static final int IN_USE = 0x80;

    private static final int MAX_NAME_LENGTH = 255;

    private final ExFatFileSystem fs;

    private final Node node;

    private final ExFatSuperBlock sb;

    /**
     * The clusters of this directory, in order.
     */
    private final List<Long> chain = new ArrayList<>();

    private List<Node> children;

    /**
     * Index of the first entry after the last used one, where new sets go.
     */
    private int endIndex;

    private long bitmapCluster;

    private long bitmapLength;

    private long upcaseCluster;

    private long upcaseLength;

    NodeDirectory(ExFatFileSystem fs, Node node, boolean readOnly) {
        super(readOnly);
        this.fs = fs;
        this.node = node;
        this.sb = node.getSuperBlock();
    }

    long getBitmapCluster() throws IOException {
        load();
        return bitmapCluster;
    }

    long getBitmapLength() throws IOException {
        load();
        return bitmapLength;
    }

    long getUpcaseCluster() throws IOException {
        load();
        return upcaseCluster;
    }

    long getUpcaseLength() throws IOException {
        load();
        return upcaseLength;
    }

    /**
     * Follows the FAT from the first cluster. A directory with an entry set takes its cluster count
     * from its size; the root runs to the end of its chain.
     */
    private void readChain() throws IOException {
        chain.clear();
        long cluster = node.getStartCluster();
        final long count = node.getEntryOffsets() == null ? sb.getClusterCount() : node.getClusterCount();
        while (chain.size() < count) {
            chain.add(cluster);
            if (chain.size() == count) {
                break;
            }
            cluster = node.nextCluster(cluster);
            if (cluster < Cluster.FIRST_DATA_CLUSTER || cluster > Cluster.LAST_VALID) {
                break;
            }
        }
        if (node.getEntryOffsets() == null) {
            node.setSize((long) chain.size() * sb.getBytesPerCluster());
        }
    }

    private long entryOffset(int index) {
        final long byteOffset = (long) index * Node.ENTRY_SIZE;
        return sb.clusterToOffset(chain.get((int) (byteOffset / sb.getBytesPerCluster())))
                + byteOffset % sb.getBytesPerCluster();
    }

    private int capacity() {
        return (int) ((long) chain.size() * sb.getBytesPerCluster() / Node.ENTRY_SIZE);
    }

    /**
     * Reads the entries sector by sector up to the end-of-directory entry. Entries not in use are
     * skipped; a file entry takes its secondary entries with it.
     */
    private synchronized void load() throws IOException {
        if (children != null) {
            return;
        }
        readChain();
        final List<Node> nodes = new ArrayList<>();
        final DeviceAccess da = sb.getDeviceAccess();
        final ByteBuffer sector = ByteBuffer.allocateDirect(DeviceAccess.SECTOR_SIZE);
        sector.order(ByteOrder.LITTLE_ENDIAN);
        long sectorOffset = -1;

        int index = 0;
        ByteBuffer[] set = null;
        long[] offsets = null;
        int setFill = 0;
        for (; index < capacity(); index++) {
            final long offset = entryOffset(index);
            if (offset / DeviceAccess.SECTOR_SIZE * DeviceAccess.SECTOR_SIZE != sectorOffset) {
                sectorOffset = offset / DeviceAccess.SECTOR_SIZE * DeviceAccess.SECTOR_SIZE;
                sector.clear();
                da.read(sector, sectorOffset);
            }
            sector.clear().position((int) (offset - sectorOffset)).limit((int) (offset - sectorOffset) + Node.ENTRY_SIZE);
            final ByteBuffer entry = ByteBuffer.allocate(Node.ENTRY_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            entry.put(sector).clear();
            final int type = DeviceAccess.getUint8(entry, 0);

            if (type == TYPE_END) {
                break;
            }
            if (set != null) {
                set[setFill] = entry;
                offsets[setFill] = offset;
                if (++setFill == set.length) {
                    nodes.add(Node.read(sb, set, offsets));
                    set = null;
                }
                continue;
            }
            if (type == Node.TYPE_FILE) {
                final int count = DeviceAccess.getUint8(entry, 1) + 1;
                set = new ByteBuffer[count];
                offsets = new long[count];
                set[0] = entry;
                offsets[0] = offset;
                setFill = 1;
            } else if (type == TYPE_BITMAP) {
                bitmapCluster = DeviceAccess.getUint32(entry, 20);
                bitmapLength = entry.getLong(24);
            } else if (type == TYPE_UPCASE) {
                upcaseCluster = DeviceAccess.getUint32(entry, 20);
                upcaseLength = entry.getLong(24);
            }
        }
        endIndex = index;
        children = nodes;
    }

    private Node find(String name) throws IOException {
        load();
        final String key = fs.upcase(name);
        for (Node child : children) {
            if (fs.upcase(child.getName()).equals(key)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public Iterator<FsDirectoryEntry> iterator() {
        try {
            load();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        final List<FsDirectoryEntry> entries = new ArrayList<>();
        for (Node child : children) {
            entries.add(new NodeEntry(this, child));
        }
        return Collections.unmodifiableList(entries).iterator();
    }

    /**
     * Null when there is no entry of that name.
     */
    @Override
    public FsDirectoryEntry getEntry(String name) throws IOException {
        final Node child = find(name);
        return child == null ? null : new NodeEntry(this, child);
    }

    @Override
    public boolean hasEntry(String name) {
        try {
            return find(name) != null;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public FsDirectoryEntry addFile(String name, long length) throws IOException {
        return addFile(name, length, false);
    }

    /**
     * Allocates the clusters for length bytes at once. With isCreateClusterCache the cluster chain
     * stays in the bitmap's memory, so the file can be written without reading it again.
     */
    @Override
    public FsDirectoryEntry addFile(String name, long length, boolean isCreateClusterCache) throws IOException {
        checkNewName(name);
        final ClusterBitMap bitmap = fs.getBitmap();
        final long clusters = (length + sb.getBytesPerCluster() - 1) / sb.getBytesPerCluster();
        if (clusters > sb.getClusterCount() - bitmap.getUsedClusterCount()) {
            throw new ExFATNoFreeClustersException("not enough free clusters for " + length + " bytes");
        }

        final Node file = new Node(sb, name, fs.nameHash(name), Node.ATTRIB_ARCHIVE, 0, length);
        file.setStartCluster(bitmap.allocateClusters(file, length));
        bitmap.flush(file, !isCreateClusterCache);
        bitmap.updatePercentUsage();
        place(file);
        return new NodeEntry(this, file);
    }

    /**
     * The new directory gets one zeroed cluster. It is added to the given parent, or to the root
     * when parent is null.
     */
    @Override
    public FsDirectoryEntry addDirectory(String name, FsDirectory parent) throws IOException {
        final NodeDirectory target = parent == null ? (NodeDirectory) fs.getRoot() : (NodeDirectory) parent;
        if (target != this) {
            return target.addDirectory(name, target);
        }
        checkNewName(name);
        final ClusterBitMap bitmap = fs.getBitmap();
        final Node directory = new Node(sb, name, fs.nameHash(name), Node.ATTRIB_DIRECTORY, 0, sb.getBytesPerCluster());
        directory.setStartCluster(bitmap.allocatedClusterForDirectory(directory));
        bitmap.flush(directory, true);
        bitmap.updatePercentUsage();
        zeroCluster(directory.getStartCluster());
        place(directory);
        return new NodeEntry(this, directory);
    }

    /**
     * Only a file of length 0 can go: its entries are marked as not in use.
     */
    @Override
    public void removeEmptyFile(String name) throws IOException {
        checkWritable();
        final Node child = find(name);
        if (child == null) {
            throw new IOException("no entry " + name);
        }
        if (child.isDirectory() || child.getSize() > 0) {
            throw new IOException(name + " is not an empty file");
        }
        markUnused(child.getEntryOffsets());
        children.remove(child);
        child.fire(ExFatEventType.Remove);
    }

    /**
     * The set is written again at the end of the directory, since the new name may need another
     * number of entries.
     */
    void rename(Node child, String name) throws IOException {
        final Node existing = find(name);
        if (existing != null && existing != child) {
            throw new ExFatFileAlreadyExists("entry " + name + " already exists");
        }
        checkWritable();
        checkLength(name);
        markUnused(child.getEntryOffsets());
        children.remove(child);
        child.setName(name, fs.nameHash(name));
        place(child);
    }

    NodeFile getFile(Node child) {
        return new NodeFile(child, this, fs.getBitmap(), fs.isReadOnly());
    }

    NodeDirectory getDirectory(Node child) {
        return new NodeDirectory(fs, child, fs.isReadOnly());
    }

    private void checkNewName(String name) throws IOException {
        checkWritable();
        checkLength(name);
        if (find(name) != null) {
            throw new ExFatFileAlreadyExists("entry " + name + " already exists");
        }
    }

    private static void checkLength(String name) throws IOException {
        if (name == null || name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            throw new ExFATFileNameTooLongException("a name has 1 to " + MAX_NAME_LENGTH + " characters");
        }
    }

    /**
     * Gives the node the entries after the last used one, growing the directory as needed, and
     * writes its set there.
     */
    private void place(Node child) throws IOException {
        load();
        final int count = Node.entryCount(child.getName());
        while (endIndex + count > capacity()) {
            grow();
        }
        final long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = entryOffset(endIndex + i);
        }
        endIndex += count;
        child.setEntryOffsets(offsets);
        child.writeFileEntry();
        children.add(child);
    }

    private void grow() throws IOException {
        final ClusterBitMap bitmap = fs.getBitmap();
        final long clusters = chain.size();
        bitmap.growClusters(node, clusters, clusters + 1);
        bitmap.flush(node, true);
        node.setSize((clusters + 1) * sb.getBytesPerCluster());
        final long added = node.nextCluster(chain.get(chain.size() - 1));
        zeroCluster(added);
        chain.add(added);
        node.writeFileEntry();
    }

    private void zeroCluster(long cluster) throws IOException {
        final int step = Math.min(sb.getBytesPerCluster(), 1 << 20);
        final ByteBuffer zeros = ByteBuffer.allocateDirect(step);
        for (long done = 0; done < sb.getBytesPerCluster(); done += step) {
            zeros.clear();
            sb.getDeviceAccess().write(zeros, sb.clusterToOffset(cluster) + done);
        }
    }

    private void markUnused(long[] offsets) throws IOException {
        final DeviceAccess da = sb.getDeviceAccess();
        final ByteBuffer type = ByteBuffer.allocateDirect(1);
        for (long offset : offsets) {
            type.clear();
            da.read(type, offset);
            type.put(0, (byte) (type.get(0) & ~IN_USE));
            type.clear();
            da.write(type, offset);
        }
    }
}
