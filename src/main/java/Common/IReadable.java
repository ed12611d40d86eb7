package Common;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Something of a known size that can be read at byte offsets.
 */
public interface IReadable
{
    /**
     * Reads buffer.remaining() bytes from offset into the buffer and returns the count read.
     */
    int Read(ByteBuffer buffer, long offset) throws IOException;

    long Size();
}
