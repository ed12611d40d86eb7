package de.zalteno.fs.exfat;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FsDirectory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An exFAT volume read from a block device: its boot sector, root directory, allocation bitmap and
 * up-case table. Names are compared and hashed through the up-case table; characters it does not
 * list map to themselves.
 */
public final class ExFatFileSystem {

    private final ExFatSuperBlock sb;

    private final boolean readOnly;

    private final NodeDirectory root;

    private final char[] upcaseTable = new char[Character.MAX_VALUE + 1];

    private ClusterBitMap bitmap;

    private ExFatFileSystem(ExFatSuperBlock sb, boolean readOnly) {
        this.sb = sb;
        this.readOnly = readOnly;
        final Node rootNode = new Node(sb, "", 0, Node.ATTRIB_DIRECTORY, sb.getRootDirectoryCluster(), 0);
        this.root = new NodeDirectory(this, rootNode, readOnly);
        for (int c = 0; c < upcaseTable.length; c++) {
            upcaseTable[c] = (char) c;
        }
    }

    /**
     * Reads the volume whose boot sector is at startSector of the device. A volume without an
     * allocation bitmap entry in its root directory throws.
     */
    public static ExFatFileSystem read(BlockDevice dev, long startSector, boolean readOnly) throws IOException {
        final ExFatFileSystem fs = new ExFatFileSystem(ExFatSuperBlock.read(dev, startSector), readOnly);
        if (fs.root.getBitmapCluster() == 0) {
            throw new IOException("exFAT root directory has no allocation bitmap");
        }
        fs.bitmap = ClusterBitMap.read(fs.sb, fs.root.getBitmapCluster(), fs.root.getBitmapLength());
        if (fs.root.getUpcaseCluster() != 0) {
            fs.readUpcaseTable(fs.root.getUpcaseCluster(), fs.root.getUpcaseLength());
        }
        return fs;
    }

    /**
     * The table is stored compressed: 0xFFFF followed by a count skips that many characters, which
     * keep their identity mapping; every other value is the upper case of the next character.
     */
    private void readUpcaseTable(long cluster, long length) throws IOException {
        final ByteBuffer table = ByteBuffer.allocateDirect((int) length);
        table.order(ByteOrder.LITTLE_ENDIAN);
        long current = cluster;
        for (int done = 0; done < table.capacity(); done += sb.getBytesPerCluster()) {
            if (done > 0) {
                current = sb.getFATValue(current);
            }
            table.limit(Math.min(table.capacity(), done + sb.getBytesPerCluster())).position(done);
            sb.getDeviceAccess().read(table.slice(), sb.clusterToOffset(current));
        }
        table.clear();

        int c = 0;
        while (table.remaining() >= 2 && c < upcaseTable.length) {
            final char value = table.getChar();
            if (value == 0xFFFF && table.remaining() >= 2) {
                c += table.getChar();
            } else {
                upcaseTable[c++] = value;
            }
        }
    }

    public ExFatSuperBlock getBootSector() {
        return sb;
    }

    public FsDirectory getRoot() {
        return root;
    }

    /**
     * Bytes in the clusters that the allocation bitmap marks free.
     */
    public long getFreeSpace() throws IOException {
        return (sb.getClusterCount() - bitmap.getUsedClusterCount()) * sb.getBytesPerCluster();
    }

    ClusterBitMap getBitmap() {
        return bitmap;
    }

    boolean isReadOnly() {
        return readOnly;
    }

    String upcase(String name) {
        final char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = upcaseTable[chars[i]];
        }
        return new String(chars);
    }

    /**
     * The exFAT name hash: rotate right by one bit and add each byte of the up-cased UTF-16 name,
     * low byte first.
     */
    int nameHash(String name) {
        int hash = 0;
        for (char c : upcase(name).toCharArray()) {
            hash = (((hash & 1) != 0 ? 0x8000 : 0) + (hash >>> 1) + (c & 0xFF)) & 0xFFFF;
            hash = (((hash & 1) != 0 ? 0x8000 : 0) + (hash >>> 1) + (c >>> 8)) & 0xFFFF;
        }
        return hash;
    }
}
