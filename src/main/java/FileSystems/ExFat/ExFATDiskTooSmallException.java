/*
 * IOException subtype that carries only a message, so this condition can be caught by type.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATDiskTooSmallException extends IOException
{
    public ExFATDiskTooSmallException(String msg)
    {
        super(msg);
    }
}
