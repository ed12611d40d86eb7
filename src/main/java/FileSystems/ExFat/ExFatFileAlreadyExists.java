/*
 * Message-only IOException subtype that lets callers tell this exFAT failure apart from others.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFatFileAlreadyExists extends IOException
{
    public ExFatFileAlreadyExists(String msg)
    {
        super(msg);
    }
}
