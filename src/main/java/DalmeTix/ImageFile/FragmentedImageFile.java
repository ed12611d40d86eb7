package DalmeTix.ImageFile;

import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file on the source disk, given by its runs on that disk, presented as a disk of its own:
 * sector N of the image is sector N of the file. A transfer that spans runs is split into one
 * transfer per run on the underlying disk.
 */
public class FragmentedImageFile extends ImageFile
{
    private final ExtentList __Extents;

    private interface ISectorTransfer
    {
        int Run(ByteBuffer piece, long diskSector, int sectorCount);
    }

    public FragmentedImageFile(ATADevice underlyingDisk, ExtentList extents) throws ATADeviceException, IOException
    {
        super((ATADisk) underlyingDisk, "FragmentedImageFile");
        if (extents == null)
        {
            throw new IllegalArgumentException("extents");
        }
        __Extents = extents;
    }

    @Override
    public long SectorCount()
    {
        return __Extents.SectorCount();
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int bufferLength, boolean continueOnFailure, boolean useReadLong, long LBA, int LBCount, int timeout)
    {
        return Transfer(buffer, LBA, LBCount, true, (piece, diskSector, sectorCount) ->
                __UnderlyingDisk.DoReadSectors(piece, sectorCount * SectorSize(), continueOnFailure, useReadLong, diskSector, sectorCount, timeout));
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int length, boolean useIOCTLWriteSectors, long LBA, int LBCount)
    {
        return Transfer(buffer, LBA, LBCount, false, (piece, diskSector, sectorCount) ->
                __UnderlyingDisk.DoWriteSectors(piece, sectorCount * SectorSize(), useIOCTLWriteSectors, diskSector, sectorCount));
    }

    /**
     * Runs the transfer run by run, each on its own window of the buffer, and stops at the first
     * failed one, returning its result. A sector outside every run fails the transfer with -1.
     */
    private int Transfer(ByteBuffer buffer, long LBA, int LBCount, boolean isRead, ISectorTransfer transfer)
    {
        final int sectorSize = SectorSize();
        int result = 0;
        int done = 0;
        while (done < LBCount)
        {
            final long fileSector = LBA + done;
            final Extent extent = __Extents.Find(fileSector);
            if (extent == null)
            {
                return -1;
            }
            final int count = (int) Math.min(LBCount - done, extent.FileSector() + extent.SectorCount() - fileSector);
            final ByteBuffer piece = buffer.duplicate();
            piece.position(buffer.position() + done * sectorSize).limit(buffer.position() + (done + count) * sectorSize);

            result = transfer.Run(piece.slice(), extent.DiskSector() + (fileSector - extent.FileSector()), count);
            if (isRead ? ATADisk.CheckDoReadResult(result) : ATADisk.CheckDoWriteResult(result))
            {
                return result;
            }
            done += count;
        }
        return result;
    }
}
