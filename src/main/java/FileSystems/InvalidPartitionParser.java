/*
 * Builds an InvalidPartitionFileSystem from the partition's absolute starting sector and sector
 * count, without reading the disk.
 */
package FileSystems;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;

public class InvalidPartitionParser implements IFileSystemParser
{
    @Override
    public FileSystem Parse(final ATADisk disk, final Partition partition) throws ATADeviceException
    {
        return new InvalidPartitionFileSystem(partition.StartingSector(), partition.SectorCount());
    }
}
