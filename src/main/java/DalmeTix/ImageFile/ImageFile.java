package DalmeTix.ImageFile;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ComplexAtaDisk;

import java.io.IOException;

/**
 * A file presented as a disk on top of the disk that holds it. Subclasses map the image's sectors
 * to the file in DoReadSectors and DoWriteSectors; all else is the underlying disk's. Being an
 * ATADisk, an image file is a device the imager reads from or writes to like any other.
 */
public abstract class ImageFile extends ComplexAtaDisk
{
    /**
     * Name of the file the image reads and writes; null while none is chosen.
     */
    protected String __FileName;

    public ImageFile(ATADisk underlyingDisk, String informationId) throws ATADeviceException, IOException
    {
        super(underlyingDisk, informationId);
    }

    /**
     * The name of the file the image is on; null while none is chosen.
     */
    public String FileName()
    {
        return __FileName;
    }
}
