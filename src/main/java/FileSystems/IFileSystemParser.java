package FileSystems;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;

/**
 * File System parsers parse the partitions located on the disk in an ATA disk implementation specific way. 
 *
 */
public interface IFileSystemParser
{
    /**
     * Returning null means the partition adds no file system to the result.
     */
    public FileSystem Parse(ATADisk disk, Partition partition) throws ATADeviceException;
}
