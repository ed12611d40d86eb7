package de.zalteno.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents a device to perform block-based reading and writing on
 */
public interface BlockDevice {

    /**
     * Returns the size of this device. Per the write contract, an offset beyond this capacity is
     * rejected with an IllegalArgumentException, so callers can use this value to bound their
     * offsets.
     */
    public long getSize() throws IOException;

    /**
     * Read from this {@code BlockDevice}.
     *
     * @param devOffset the offset from where to start reading data from the
     *                  device
     * @param dest the buffer used to store the data read from the device
     * @throws IOException on read error
     */
    public void read(long devOffset, ByteBuffer dest) throws IOException;

    /**
     * Write to this {@code BlockDevice}.
     *
     * @param devOffset the offset where to write to on the device
     * @param src the source of the data to write
     * @throws de.zalteno.fs.ReadOnlyException if this device does not support
     *      write operations
     * @throws IOException on write error
     * @throws IllegalArgumentException if the offset is less than zero or
     *      greater than the capacity of this device
     */
    public void write(long devOffset, ByteBuffer src)
        throws ReadOnlyException, IOException, IllegalArgumentException;

    /**
     * Flush any pending changes to the underlying block device.  Usually
     * it is an err on the side of caution to call this method too often.
     *
     * Implementations which cannot actually flush their data, should
     * still do some sanity checks and throw an {@code IOException} on
     * error.
     *
     * @throws IOException on read error
     */
    public void flush() throws IOException;

    /**
     * Returns the sector size of this {@code BlockDevice}.  Typically, this
     * will return {@code 512}, which is currently the most used block size
     * for various drives, although newer disk drives and filesystems
     * support sector sizes of {@code 4096} bytes.
     *
     * @return the sector size used on this block device
     * @throws IOException on read error
     */
    public int getSectorSize() throws IOException;

    /**
     * Invoked when this block device should be closed and released.
     *
     * @throws IOException on read error
     */
    public void close() throws IOException;

    /**
     * Tells if this block device was already closed.
     *
     * @return if this device was already closed
     */
    public boolean isClosed();

    /**
     * Gets the read-only state of this {@code BlockDevice}.
     *
     * @return a value if this is a read-only {@code BlockDevice}
     */
    public boolean isReadOnly();

    /**
     * Obtains an Object which can be used to synchronize access to this
     * device. This should <b>not</b> be the {@code BlockDevice} or {@code
     * FileSystem} instance, as external classes might use this object to
     * synchronize on in ways not expected of the file system
     * implementation!
     *
     * @return the lock Object for this blcok device
     * @see ReadWriteLock for an alternative on concurrent reads
     */
    public Object deviceLock();

}
