/*
 * Thrown by ExFat.GetOrCreateFile when an existing entry's length differs from the requested size.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATFileExistsOtherSizeException extends IOException
{
    public ExFATFileExistsOtherSizeException(String msg)
    {
        super(msg);
    }
}
