package DalmeTix.ImageFile;

/**
 * The runs of a fragmented file on its disk, used to map a sector of the file to a sector of the
 * disk.
 */
public class ExtentList
{
    private final Extent[] __Extents;

    public ExtentList(Extent[] extents)
    {
        if (extents == null)
        {
            throw new IllegalArgumentException("extents");
        }
        __Extents = extents.clone();
    }

    /**
     * The file's length in sectors: the end of its last run.
     */
    public long SectorCount()
    {
        long end = 0;
        for (Extent extent : __Extents)
        {
            end = Math.max(end, extent.FileSector() + extent.SectorCount());
        }
        return end;
    }

    /**
     * The run that holds the given sector of the file, or null in a hole.
     */
    public Extent Find(long fileSector)
    {
        for (Extent extent : __Extents)
        {
            if (fileSector >= extent.FileSector() && fileSector < extent.FileSector() + extent.SectorCount())
            {
                return extent;
            }
        }
        return null;
    }
}
