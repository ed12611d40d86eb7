/*
 * Reads device sectors into caller buffers for DoDeviceIo. Whole-sector runs go straight into a
 * slice of the caller's buffer, in 2 MiB chunks when larger, while partial sectors are read whole
 * into a scratch buffer and only the requested bytes are copied out.
 */
package FileSystems.BlockDevice;

import DalmeTix.ATADisk;

import java.nio.ByteBuffer;

class ReadIo implements IDeviceIO
{
    private ATADisk __Disk;
    private final int __Timeout;

    ReadIo(final ATADisk disk, final int timeout)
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

        // Buffers larger than 2 MiB are read in 2 MiB chunks
        if (buffer.remaining() <= 2097152)
        {
            // The slice lets the command write only the window between position and limit. The
            // position is advanced only when the check does not flag the result.
            final int res = __Disk.DoReadSectors(buffer.slice(), -1, __Disk.LBA48Supported(), true, lba,
                    buffer.remaining() / __Disk.SectorSize(), __Timeout);
            if (ATADisk.CheckDoReadResult(res))
            {
                return res;
            }

            buffer.position(buffer.limit());
            return res;
        }

        final long finalLba = lba;

        // Chunk k starts at lba + k * 2097152 / sectorSize; for example, chunk 1 on 512-byte
        // sectors starts 4096 sectors after lba.
        return ConsumeBuffer.IterateOverByteBuffer(buffer, 2097152, true,
                new ConsumeBuffer.IConsumer()
        {
            @Override
            public int Consume(ByteBuffer buffer, int curStep)
            {
                final int res = __Disk.DoReadSectors(buffer.slice(), -1, __Disk.LBA48Supported(), true, finalLba
                        + curStep * 2097152 / __Disk.SectorSize(),
                        buffer.remaining() / __Disk.SectorSize(), __Timeout);

                // The position is moved past the chunk whatever the result, because
                // IterateOverByteBuffer checks the result and stops on a flagged one.
                buffer.position(buffer.limit());
                return res;
            }
        });
    }

    @Override
    public int DoPartialSector(final ByteBuffer buffer, final long lba, final int offsetIntoLba,
            final int len)
    {
        // Example: offsetIntoLba 488 and len 24 read the whole sector, then copy its bytes 488 to
        // 511 into buffer, advancing buffer by 24.
        final ByteBuffer wholeSector = ByteBuffer.allocateDirect(__Disk.SectorSize());
        final int result = __Disk.DoReadSectors(wholeSector, -1, __Disk.LBA48Supported(), true, lba, 1,
                __Timeout);

        if (ATADisk.CheckDoReadResult(result))
        {
            return result;
        }

        wholeSector.position(offsetIntoLba).limit(wholeSector.position() + len);
        buffer.put(wholeSector);

        return result;
    }
}
