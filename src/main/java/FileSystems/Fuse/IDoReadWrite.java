/*
 * Transfers one buffer at a device byte offset, as a read or a write.
 */
package FileSystems.Fuse;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IDoReadWrite
{
	void io(long devOffset, ByteBuffer byteBuffer) throws IOException;
}
