/*
 * Thrown by ExFat.GetOrCreateFile when a requested name is longer than 255 characters.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATFileNameTooLongException extends IOException
{
    public ExFATFileNameTooLongException(String msg)
    {
        super(msg);
    }
}
