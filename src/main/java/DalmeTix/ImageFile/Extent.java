package DalmeTix.ImageFile;

/**
 * One contiguous run of a file on a disk, in sectors: the run starts at FileSector in the file
 * and at DiskSector on the disk, and is SectorCount sectors long.
 */
public class Extent
{
    private final long __FileSector;
    private final long __DiskSector;
    private final long __SectorCount;

    public Extent(long fileSector, long diskSector, long sectorCount)
    {
        __FileSector = fileSector;
        __DiskSector = diskSector;
        __SectorCount = sectorCount;
    }

    public long FileSector()
    {
        return __FileSector;
    }

    public long DiskSector()
    {
        return __DiskSector;
    }

    public long SectorCount()
    {
        return __SectorCount;
    }
}
