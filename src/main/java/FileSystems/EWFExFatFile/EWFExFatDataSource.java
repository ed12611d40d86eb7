/*
 * Adapts one exFAT node file into an IDataSource so its bytes can be read, written and flushed at
 * absolute offsets. Every IO failure is swallowed and reported as zero bytes moved, and closing
 * flushes the node before setting the closed flag.
 */
package FileSystems.EWFExFatFile;

import common.dataSources.IDataSource;

import de.zalteno.fs.exfat.NodeFile;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class EWFExFatDataSource implements IDataSource
{
    private final NodeFile __File;
    private boolean __IsClosed;

    public EWFExFatDataSource(NodeFile file)
    {
        __File = file;
    }

    @Override
    public long Size()
    {
        return __File.getLength();
    }

    @Override
    public int Read(@NotNull ByteBuffer dstBuffer, long offset)
    {
        try
        {
            // The count returned is the buffer's remaining bytes as they stood before the call,
            // not a figure reported back by the node read.
            int readSize = dstBuffer.remaining();
            __File.read(offset, dstBuffer, readSize);
            return readSize;
        }
        catch (IOException ignored)
        {
            return 0;
        }
    }

    @Override
    public int Write(@NotNull ByteBuffer srcBuffer, long offset)
    {
        try
        {
            int writeSize = srcBuffer.remaining();
            // Writing through a slice keeps the caller's buffer position where it was. The
            // returned count is how far the node advanced the slice, e.g. 512 remaining with 0
            // left afterwards gives 512.
            ByteBuffer slice = srcBuffer.slice();

            __File.write(offset, slice, writeSize);

            return writeSize - slice.remaining();
        }
        catch (IOException ignored)
        {
            return 0;
        }
    }

    @Override
    public void Flush()
    {
        try
        {
            __File.flushNodeValue();
        }
        catch (IOException ignored){}
    }

    @Override
    public void close() throws Exception
    {
        // Flush ignores its own IOException, so close still sets the flag even when the flush
        // fails.
        Flush();
        __IsClosed = true;
    }

    @Override
    public boolean getIsClosed()
    {
        return __IsClosed;
    }
}
