/*
 * Thrown by ExFat.GetOrCreateFile when the volume's cluster size is not 33554432 bytes.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATForeginFormatException extends IOException
{
    public ExFATForeginFormatException(String msg)
    {
        super(msg);
    }
}
