package de.zalteno.fs.exfat;

import de.zalteno.fs.BlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps a BlockDevice. read and write synchronize on the shared device lock. The one-sector cache
 * used by getUint8(long) and getChar(long) is refilled only when the sector number changes; write
 * does not touch it.
 */
final class DeviceAccess {

    public static final int BYTES_PER_CHAR = 2;

    /**
     * The size of a single sector on the device.
     */
    public static final int SECTOR_SIZE = 512;

    private final BlockDevice dev;

    /**
     * An internal buffer used for temporarily holding sector data read from
     * the {@code #dev}ice.
     */
    private final ByteBuffer buffer;

    /**
     * The last sector number that was read from the device. Used to avoid
     * reading the same sector twice.
     */
    private long lastSector;

    private final Object lock;

    /**
     * Creates a new instance.
     *
     * @param dev the device to access
     * @param lock
     */
    public DeviceAccess(BlockDevice dev, Object lock) {
        this.dev = dev;
        this.buffer = ByteBuffer.allocateDirect(SECTOR_SIZE);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.lastSector = -1;
        this.lock = lock;
    }

    public static int getUint8(ByteBuffer src) {
        return src.get() & 0xff;
    }

    static int getUint8(ByteBuffer src, int offset) {
        return src.get(offset) & 0xff;
    }

    static void setUint8(ByteBuffer src, int offset, int value) {
        src.put(offset, (byte) (value & 0xFF));
    }

    /**
     * Masks to an unsigned 32-bit value, so 0xFFFFFFFF reads as 4294967295, not -1.
     */
    public static long getUint32(ByteBuffer src, int offset) {
        return ((long) src.getInt(offset)) & 0xffffffffL;
    }

    static void setUint32(ByteBuffer src, int offset, long value) {
        src.putInt(offset, (int) (value & 0xFFFFFFFF));
    }

    static int getUint16(ByteBuffer src) {
        return src.getShort() & 0xffff;
    }

    static long getUint32(ByteBuffer src) {
        return ((long) src.getInt()) & 0xffffffffL;
    }

    /**
     * Returned as a signed long, so values of 2^63 and above come back negative.
     */
    static long getUint64(ByteBuffer src) {
        return src.getLong();
    }

    static char getChar(ByteBuffer src) {
        return (char) (src.getShort());
    }

    /**
     * Reads an unsigned 8 bit integer value from the device.
     *
     * @param offset the device offset where to read the value from
     * @throws IOException on read error
     * @return the value read
     */
    public int getUint8(long offset) throws IOException {
        final long sectorNumber = offset / SECTOR_SIZE;

        if (sectorNumber != lastSector) {
            this.buffer.rewind();
            this.dev.read(sectorNumber * SECTOR_SIZE, this.buffer);
            lastSector = sectorNumber;
        }

        final int byteNumber = (int) (offset % SECTOR_SIZE);

        return this.buffer.get(byteNumber) & 0xff;
    }

    public char getChar(long offset) throws IOException {
        final long sectorNumber = offset / SECTOR_SIZE;

        if (sectorNumber != lastSector) {
            this.buffer.rewind();
            this.dev.read(sectorNumber * SECTOR_SIZE, this.buffer);
            lastSector = sectorNumber;
        }

        final int byteNumber = (int) (offset % SECTOR_SIZE);

        // The offset must not be the last byte of a sector. getShort at 511 needs byte 512 and
        // throws IndexOutOfBoundsException.
        return (char) (this.buffer.getShort(byteNumber) & 0xffff);
    }

    /**
     * The argument order is (buffer, offset), the reverse of BlockDevice.read.
     */
    public void read(ByteBuffer dest, long offset) throws IOException {
        synchronized (this.lock) {
            this.dev.read(offset, dest);
        }
    }

    public void write(ByteBuffer src, long offset) throws IOException {
        synchronized (this.lock) {
            this.dev.write(offset, src);
        }
    }

}
