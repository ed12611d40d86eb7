package de.zalteno.fs.exfat;

import fileSystems.exFat.ExFatEventType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * One file or directory of an exFAT volume: the values of its directory entry set (a file entry,
 * a stream extension entry and the file name entries) and the device offsets of those entries.
 * A cached node keeps time changes in memory until flushNodeValue writes them (a file's growth
 * goes out at once); an uncached node writes them at once. The root directory has no entry set.
 */
final class Node {

    static final int ENTRY_SIZE = 32;

    static final int TYPE_FILE = 0x85;

    static final int TYPE_STREAM_EXTENSION = 0xC0;

    static final int TYPE_FILE_NAME = 0xC1;

    static final int NAME_CHARS_PER_ENTRY = 15;

    static final int ATTRIB_DIRECTORY = 0x10;

    static final int ATTRIB_ARCHIVE = 0x20;

    private static final int FLAG_ALLOCATION_POSSIBLE = 0x01;

    private static final int FLAG_NO_FAT_CHAIN = 0x02;

    /**
     * Valid bit set with a zero offset: the timestamps are UTC.
     */
    private static final int UTC_OFFSET_ZERO = 0x80;

    private final ExFatSuperBlock sb;

    private String name;

    private int nameHash;

    private final int attributes;

    private long startCluster;

    private long size;

    private boolean noFatChain;

    private long created;

    private long modified;

    private long accessed;

    /**
     * Device offsets of the entries of the set, the file entry first; null for the root.
     */
    private long[] entryOffsets;

    private boolean cached;

    private boolean changed;

    private boolean writeMode;

    private final List<Function3<? super ExFatEventType, ? super Long, ? super LocalDateTime, Unit>> listeners =
            new ArrayList<>();

    Node(ExFatSuperBlock sb, String name, int nameHash, int attributes, long startCluster, long size) {
        this.sb = sb;
        this.name = name;
        this.nameHash = nameHash;
        this.attributes = attributes;
        this.startCluster = startCluster;
        this.size = size;
        this.created = System.currentTimeMillis();
        this.modified = created;
        this.accessed = created;
    }

    /**
     * Builds a node from the raw entries of a set read from a directory: a file entry, a stream
     * extension entry and the name entries, each ENTRY_SIZE bytes, at the given device offsets.
     */
    static Node read(ExFatSuperBlock sb, ByteBuffer[] entries, long[] offsets) {
        final ByteBuffer file = entries[0];
        final ByteBuffer stream = entries[1];
        final int nameLength = DeviceAccess.getUint8(stream, 3);
        final StringBuilder name = new StringBuilder(nameLength);
        for (int i = 2; i < entries.length && name.length() < nameLength; i++) {
            for (int c = 0; c < NAME_CHARS_PER_ENTRY && name.length() < nameLength; c++) {
                name.append(entries[i].getChar(2 + c * 2));
            }
        }

        final Node node = new Node(sb, name.toString(), stream.getShort(4) & 0xFFFF,
                file.getShort(4) & 0xFFFF, DeviceAccess.getUint32(stream, 20), stream.getLong(24));
        node.noFatChain = (DeviceAccess.getUint8(stream, 1) & FLAG_NO_FAT_CHAIN) != 0;
        node.created = fromTimestamp(file.getInt(8), DeviceAccess.getUint8(file, 20), DeviceAccess.getUint8(file, 22));
        node.modified = fromTimestamp(file.getInt(12), DeviceAccess.getUint8(file, 21), DeviceAccess.getUint8(file, 23));
        node.accessed = fromTimestamp(file.getInt(16), 0, DeviceAccess.getUint8(file, 24));
        node.entryOffsets = offsets;
        return node;
    }

    /**
     * The number of entries of a set for a name: file, stream extension and one name entry per 15
     * characters.
     */
    static int entryCount(String name) {
        return 2 + (name.length() + NAME_CHARS_PER_ENTRY - 1) / NAME_CHARS_PER_ENTRY;
    }

    /**
     * Packs a time into the exFAT 32-bit timestamp: seconds / 2, minutes, hours, day, month and
     * years since 1980, from the lowest bits up.
     */
    private static int toTimestamp(ZonedDateTime t) {
        return (t.getSecond() / 2)
                | (t.getMinute() << 5)
                | (t.getHour() << 11)
                | (t.getDayOfMonth() << 16)
                | (t.getMonthValue() << 21)
                | ((t.getYear() - 1980) << 25);
    }

    /**
     * The 10 ms increment adds 0 to 1990 ms to the even seconds of the timestamp. A valid UTC
     * offset is counted in 15-minute steps as a signed 7-bit value; without one the time is taken
     * as UTC.
     */
    private static long fromTimestamp(int timestamp, int increment10ms, int utcOffset) {
        if (timestamp == 0) {
            return 0;
        }
        final int offsetMinutes = (utcOffset & 0x80) != 0 ? (((byte) (utcOffset << 1)) >> 1) * 15 : 0;
        final LocalDateTime local = LocalDateTime.of(
                ((timestamp >>> 25) & 0x7F) + 1980,
                (timestamp >>> 21) & 0x0F,
                (timestamp >>> 16) & 0x1F,
                (timestamp >>> 11) & 0x1F,
                (timestamp >>> 5) & 0x3F,
                (timestamp & 0x1F) * 2);
        return local.toInstant(ZoneOffset.ofTotalSeconds(offsetMinutes * 60)).toEpochMilli()
                + increment10ms * 10L;
    }

    ExFatSuperBlock getSuperBlock() {
        return sb;
    }

    String getName() {
        return name;
    }

    /**
     * A new name may need another number of entries, so the caller places the set again.
     */
    void setName(String name, int nameHash) {
        this.name = name;
        this.nameHash = nameHash;
    }

    boolean isDirectory() {
        return (attributes & ATTRIB_DIRECTORY) != 0;
    }

    long getStartCluster() {
        return startCluster;
    }

    void setStartCluster(long startCluster) {
        this.startCluster = startCluster;
    }

    long getSize() {
        return size;
    }

    void setSize(long size) {
        this.size = size;
    }

    /**
     * Whole clusters the size takes: 5000 bytes with 4096-byte clusters give 2.
     */
    long getClusterCount() {
        return (size + sb.getBytesPerCluster() - 1) / sb.getBytesPerCluster();
    }

    /**
     * The cluster after the given one in this node's data: the next one for a contiguous node,
     * otherwise the FAT entry.
     */
    long nextCluster(long cluster) throws IOException {
        Cluster.checkValid(cluster, sb);
        if (noFatChain) {
            return cluster + 1;
        }
        return sb.getFATValue(cluster);
    }

    long getCreated() {
        return created;
    }

    long getModified() {
        return modified;
    }

    long getAccessed() {
        return accessed;
    }

    void setModified(long time) throws IOException {
        modified = time;
        update();
    }

    long[] getEntryOffsets() {
        return entryOffsets;
    }

    void setEntryOffsets(long[] entryOffsets) {
        this.entryOffsets = entryOffsets;
    }

    void setCached() {
        cached = true;
    }

    /**
     * Marks the data of this node as written; flushNodeValue then records the time of the change.
     */
    void setWriteMode(boolean writeMode) {
        this.writeMode = writeMode;
    }

    void addListener(Function3<? super ExFatEventType, ? super Long, ? super LocalDateTime, Unit> listener) {
        listeners.add(listener);
    }

    /**
     * Tells the listeners the kind of change, the size and the last-modified time.
     */
    void fire(ExFatEventType type) {
        final LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC);
        for (Function3<? super ExFatEventType, ? super Long, ? super LocalDateTime, Unit> listener : listeners) {
            listener.invoke(type, size, time);
        }
    }

    /**
     * Sets the last-modified time to now and writes it with the size at once, cached node or not,
     * so that the entry on the device follows a growing file.
     */
    void fastFlushSizeMtime() throws IOException {
        modified = System.currentTimeMillis();
        writeFileEntry();
    }

    private void update() throws IOException {
        if (cached) {
            changed = true;
        } else {
            writeFileEntry();
        }
    }

    /**
     * Writes what a cached node holds in memory. After data writes the modification and access
     * times become now.
     */
    void flushNodeValue() throws IOException {
        if (writeMode) {
            modified = System.currentTimeMillis();
            accessed = modified;
            writeMode = false;
            changed = true;
        }
        if (changed) {
            writeFileEntry();
        }
    }

    /**
     * Writes the whole entry set with its checksum. Consecutive entries go out in one write.
     */
    void writeFileEntry() throws IOException {
        if (entryOffsets == null) {
            return;
        }
        final ByteBuffer set = toEntrySet();
        final DeviceAccess da = sb.getDeviceAccess();
        int first = 0;
        for (int i = 1; i <= entryOffsets.length; i++) {
            if (i == entryOffsets.length || entryOffsets[i] != entryOffsets[i - 1] + ENTRY_SIZE) {
                set.limit(i * ENTRY_SIZE).position(first * ENTRY_SIZE);
                da.write(set.slice(), entryOffsets[first]);
                first = i;
            }
        }
        changed = false;
        fire(ExFatEventType.Update);
    }

    private ByteBuffer toEntrySet() {
        final int count = entryCount(name);
        final ByteBuffer set = ByteBuffer.allocateDirect(count * ENTRY_SIZE);
        set.order(ByteOrder.LITTLE_ENDIAN);

        final ZonedDateTime createdUtc = Instant.ofEpochMilli(created).atZone(ZoneOffset.UTC);
        final ZonedDateTime modifiedUtc = Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC);
        set.put(0, (byte) TYPE_FILE);
        set.put(1, (byte) (count - 1));
        set.putShort(4, (short) attributes);
        set.putInt(8, toTimestamp(createdUtc));
        set.putInt(12, toTimestamp(modifiedUtc));
        set.putInt(16, toTimestamp(Instant.ofEpochMilli(accessed).atZone(ZoneOffset.UTC)));
        set.put(20, (byte) ((createdUtc.getSecond() % 2) * 100 + createdUtc.getNano() / 10_000_000));
        set.put(21, (byte) ((modifiedUtc.getSecond() % 2) * 100 + modifiedUtc.getNano() / 10_000_000));
        set.put(22, (byte) UTC_OFFSET_ZERO);
        set.put(23, (byte) UTC_OFFSET_ZERO);
        set.put(24, (byte) UTC_OFFSET_ZERO);

        set.put(ENTRY_SIZE, (byte) TYPE_STREAM_EXTENSION);
        set.put(ENTRY_SIZE + 1, (byte) (FLAG_ALLOCATION_POSSIBLE | (noFatChain ? FLAG_NO_FAT_CHAIN : 0)));
        set.put(ENTRY_SIZE + 3, (byte) name.length());
        set.putShort(ENTRY_SIZE + 4, (short) nameHash);
        set.putLong(ENTRY_SIZE + 8, size);
        set.putInt(ENTRY_SIZE + 20, (int) startCluster);
        set.putLong(ENTRY_SIZE + 24, size);

        for (int i = 0; i < name.length(); i++) {
            final int entry = 2 + i / NAME_CHARS_PER_ENTRY;
            if (i % NAME_CHARS_PER_ENTRY == 0) {
                set.put(entry * ENTRY_SIZE, (byte) TYPE_FILE_NAME);
            }
            set.putChar(entry * ENTRY_SIZE + 2 + (i % NAME_CHARS_PER_ENTRY) * 2, name.charAt(i));
        }

        set.putShort(2, (short) checksum(set));
        set.clear();
        return set;
    }

    /**
     * The exFAT entry set checksum: rotate right by one bit and add each byte, skipping the two
     * checksum bytes of the file entry.
     */
    private static int checksum(ByteBuffer set) {
        int sum = 0;
        for (int i = 0; i < set.capacity(); i++) {
            if (i == 2 || i == 3) {
                continue;
            }
            sum = (((sum & 1) != 0 ? 0x8000 : 0) + (sum >>> 1) + (set.get(i) & 0xFF)) & 0xFFFF;
        }
        return sum;
    }
}
