/*
 * IOException subtype carrying just a message, so callers can catch this case by type.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFatFileCreationException extends IOException
{
    public ExFatFileCreationException(String msg)
    {
        super(msg);
    }
}
