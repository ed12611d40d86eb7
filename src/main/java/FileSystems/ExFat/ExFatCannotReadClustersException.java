/*
 * Thrown by ExFat.GetOrCreateFile when reading an existing file's cluster chain fails.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFatCannotReadClustersException extends IOException
{
    public ExFatCannotReadClustersException(String msg)
    {
        super(msg);
    }
}
