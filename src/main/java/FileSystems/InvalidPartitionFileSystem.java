/*
 * Marks a partition that failed validation, keeping its start and size.
 */
package FileSystems;

public class InvalidPartitionFileSystem extends FileSystem
{
    public InvalidPartitionFileSystem(long startSector, long sectorCount)
    {
        super(startSector, sectorCount);
    }
}
