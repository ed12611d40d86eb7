package de.zalteno.fs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * Represents a file within a file system.
 *
 */
public interface FsFile extends FsObject {
    
    /**
     * Unlike setLength, this declares no IOException.
     */
    public long getLength();

    /**
     * Sets the length of the file to the specified value.
     *
     * @param length the new file-length
     * @throws IOException on read error
     * @throws IOException on write error
     */
    public void setLength(long length) throws IOException;
   
    /**
     * Fills the specified buffer with the data read from the file starting
     * at the specified offset within the file. If there is not enough data
     * in the file to fill the whole buffer, the buffer will be filled starting
     * from position.
     *
     * @param devOffset
     * @param dest
     * @throws IOException on read error
     */
    public void read(long devOffset, ByteBuffer dest, int partSize) throws IOException;
    
    /**
     *
     * @param devOffset
     * @param src
     * @throws ReadOnlyException
     * @throws IOException on write error
     */
    public void write(long devOffset, ByteBuffer src, int partSize)
        throws ReadOnlyException, IOException;

    /**
     * Returns the allocated clusters as a LongBuffer of cluster numbers. Reading them may hit the
     * device, hence the IOException.
     */
    LongBuffer getAllocatedClusters() throws IOException;

    public FsDirectory getParent();

    void readAllocatedChain() throws IOException;

    void setCached() throws IOException;

    public boolean getIsCached();
}
