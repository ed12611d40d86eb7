package DalmeTix.ImageFile;

/**
 * The image file last chosen on a channel, kept so the file can be opened again when the disk
 * under it is identified anew.
 */
public class LastImageFile
{
    private final String __Name;
    private final long __Size;
    private final int __SectorSize;

    /**
     * @param name file name
     * @param size file size in bytes as given when the file was chosen
     * @param sectorSize sector size the file is presented with
     */
    public LastImageFile(String name, long size, int sectorSize)
    {
        __Name = name;
        __Size = size;
        __SectorSize = sectorSize;
    }

    public String GetName()
    {
        return __Name;
    }

    public int SectorSize()
    {
        return __SectorSize;
    }
}
