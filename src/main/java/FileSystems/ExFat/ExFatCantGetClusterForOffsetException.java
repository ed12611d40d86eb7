/*
 * IOException subtype with a message only, so callers can catch this case by its type.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFatCantGetClusterForOffsetException extends IOException
{
    public ExFatCantGetClusterForOffsetException(String msg)
    {
        super(msg);
    }
}
