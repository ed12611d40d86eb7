package Common;

import java.io.IOException;

/**
 * A read through an IReadable that the disk reported as failed; the message names the disk
 * result.
 */
public class ReadableATAResultException extends IOException
{
    public ReadableATAResultException(DiskResultWithData result)
    {
        super("read failed: " + result.DiskResult());
    }
}
