/*
 * Builds a FileSystem for a partition whose format is not recognised. It holds a single block
 * spanning the partition's whole absolute sector range, and nothing is read from the disk.
 */
package FileSystems;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;

import Common.Block;

public class UnknownFileSystemParser implements IFileSystemParser
{
    @Override
    public FileSystem Parse(final ATADisk disk, final Partition partition) throws ATADeviceException
    {
        if (partition == null)
        {
            throw new IllegalArgumentException("partition");
        }

        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }

        final FileSystem result = new FileSystem(partition.StartingSector(), partition.SectorCount());
        result.AddBlock(new Block(partition.StartingSector(), partition.SectorCount()));

        return result;
    }
}
