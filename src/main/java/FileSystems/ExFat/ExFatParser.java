/*
 * Checks that the partition and disk arguments are non-null, builds an ExFat object for them and
 * reads its boot sector from the partition's starting sector before returning it. Any IOException
 * during construction or that read is rethrown as an ATADeviceException.
 */
package FileSystems.ExFat;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;

import FileSystems.FileSystem;
import FileSystems.IFileSystemParser;
import FileSystems.Partition;

import java.io.IOException;

/**
 * Parses a partition into an ExFat object.
 */
public class ExFatParser implements IFileSystemParser {
    @Override
    public FileSystem Parse(ATADisk disk, Partition partition) throws ATADeviceException {
        // The partition is checked before the disk, so when both are null the exception names the
        // partition.
        if (partition == null) {
            throw new IllegalArgumentException("partition");
        }
        if (disk == null) {
            throw new IllegalArgumentException("disk");
        }
        ExFat result = null;
        try {
            result = new ExFat(disk, partition);
            result.ReadBootSector(partition.StartingSector());
            return result;
        }
        catch (IOException ex) {
            throw new ATADeviceException(ex);
        }
    }
}
