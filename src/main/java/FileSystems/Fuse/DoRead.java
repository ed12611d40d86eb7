/*
 * Forwards a FUSE read straight to the block device at a byte offset, filling the buffer without
 * any caching.
 */
package FileSystems.Fuse;

import FileSystems.BlockDevice.ATADiskBlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;

class DoRead implements IDoReadWrite
{
	private final ATADiskBlockDevice __BlockDevice;

	DoRead(ATADiskBlockDevice blockDev)
	{
		__BlockDevice = blockDev;
	}

	@Override
	public void io(long devOffset, ByteBuffer byteBuffer) throws IOException
	{
		__BlockDevice.read(devOffset, byteBuffer);
	}
}
