/*
 * Presents an ATADiskBlockDevice as an IReadable of fixed size. Each Read calls the device and
 * then checks the stored last-read result, throwing if it is not Ok.
 */
package FileSystems.BlockDevice;

import Common.Enums.DiskResult;
import Common.IReadable;
import Common.ReadableATAResultException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ATADiskReadable implements IReadable
{
    private final ATADiskBlockDevice __BlockDevice;
    private final long __Size;

    public ATADiskReadable(final ATADiskBlockDevice blockDevice, final long size)
    {
        __BlockDevice = blockDevice;
        __Size = size;
    }

    @Override
    public int Read(final ByteBuffer buffer, final long offset) throws IOException
    {
        // The byte count returned is how far the device moved the buffer position, not the
        // buffer's original remaining size.
        final int prevPosition = buffer.position();
        __BlockDevice.read(offset, buffer);
        if (__BlockDevice.LastReadResult().DiskResult() != DiskResult.Ok)
        {
            throw new ReadableATAResultException(__BlockDevice.LastReadResult());
        }
        return buffer.position() - prevPosition;
    }

    @Override
    public long Size()
    {
        // The size comes from the constructor and is never checked against the device.
        return __Size;
    }

}
