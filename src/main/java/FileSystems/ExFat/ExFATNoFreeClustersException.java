/*
 * IOException subtype with a message only, so callers can catch this exFAT condition separately.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATNoFreeClustersException extends IOException
{
    public ExFATNoFreeClustersException(String msg)
    {
        super(msg);
    }
}
