/*
 * Writes caller bytes to device sectors for DoDeviceIo. Whole-sector runs are written directly
 * from slices of the caller's buffer, in 2 MiB chunks when larger. A partial sector is handled as
 * read-modify-write, so the bytes outside the requested range keep their current disk contents.
 */
package FileSystems.BlockDevice;

import DalmeTix.ATADisk;

import java.nio.ByteBuffer;

class WriteIo implements IDeviceIO
{
    private ATADisk __Disk;
    private final int __Timeout;

    WriteIo(final ATADisk disk, final int timeout)
    {
        __Disk = disk;
        __Timeout = timeout;
    }

    @Override
    public int DoWholeSectors(final ByteBuffer buffer, final long lba)
    {
        // The buffer's remaining bytes must be a whole number of sectors.
        if (buffer.remaining() % __Disk.SectorSize() != 0)
        {
            throw new IllegalArgumentException("devOffset or byteBuffer.remaining() are not sectors aligned!");
        }

        // Buffers larger than 2 MiB are written in 2 MiB chunks
        if (buffer.remaining() <= 2097152)
        {
            final int result = __Disk.DoWriteSectors(buffer.slice(), -1, __Disk.LBA48Supported(), lba,
                    buffer.remaining() / __Disk.SectorSize());
            if (ATADisk.CheckDoWriteResult(result))
            {
                return result;
            }

            buffer.position(buffer.limit());
            return result;
        }

        final long finalLba = lba;
        // Chunk k targets lba + k * 2097152 / sectorSize sectors. The position is moved past each
        // chunk and the iterator stops at the first flagged result.
        return ConsumeBuffer.IterateOverByteBuffer(buffer, 2097152, false,
                new ConsumeBuffer.IConsumer()
        {
            @Override
            public int Consume(ByteBuffer buffer, int curStep)
            {
                final int res = __Disk.DoWriteSectors(buffer.slice(), -1, __Disk.LBA48Supported(),
                        finalLba + curStep * 2097152 / __Disk.SectorSize(),
                        buffer.remaining() / __Disk.SectorSize());
                buffer.position(buffer.limit());
                return res;
            }
        });
    }

    @Override
    public int DoPartialSector(final ByteBuffer buffer, final long lba, final int offsetIntoLba,
            final int len)
    {
        // Reads the current sector first, so that the bytes outside
        // offsetIntoLba..offsetIntoLba+len are written back unchanged.
        final ByteBuffer wholeSector = ByteBuffer.allocateDirect(__Disk.SectorSize());
        final int result = __Disk.DoReadSectors(wholeSector, -1, __Disk.LBA48Supported(), true, lba, 1,
                __Timeout);

        // The read's result is checked with the write check, and a flagged result is returned
        // without writing.
        if (ATADisk.CheckDoWriteResult(result))
        {
            return result;
        }

        wholeSector.position(offsetIntoLba).limit(wholeSector.position() + len);
        // Copies all of buffer's remaining bytes into the window. DoDeviceIo has already limited
        // buffer to exactly len bytes, and the copy advances buffer's position by len.
        wholeSector.put(buffer);
        // Resets position to 0 and limit to capacity, so the whole merged sector is written.
        wholeSector.clear();

        return __Disk.DoWriteSectors(wholeSector, -1, __Disk.LBA48Supported(), lba, 1);
    }
}
