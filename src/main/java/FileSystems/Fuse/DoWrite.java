/*
 * Coalesces back-to-back writes into a 2 MiB direct buffer and sends them to the block device in
 * one call when a non-adjacent or oversized write arrives or FlushCache runs.
 */
package FileSystems.Fuse;

import FileSystems.BlockDevice.ATADiskBlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;

class DoWrite implements IDoReadWrite
{
	private final ByteBuffer __WriteCache = ByteBuffer.allocateDirect(2097152);
	/**
	 * Device byte offset of the first cached byte, or -1 when the cache is empty.
	 */
	private long __WriteCacheOffset;
	private final ATADiskBlockDevice __BlockDevice;

	DoWrite(ATADiskBlockDevice blockDev)
	{
		EmptyCache();
		__BlockDevice = blockDev;
	}

	private boolean IsConsecutiveWrite(long offset)
	{
		// True when the write starts right after the cached bytes: with 8192 bytes cached from
		// offset 4096, a write at 12288 is consecutive.
		return __WriteCacheOffset + __WriteCache.limit() == offset;
	}

	private boolean IsEmptyCache()
	{
		return __WriteCacheOffset < 0;
	}

	private boolean IsEnoughSpaceInCache(ByteBuffer byteBuffer)
	{
		return __WriteCache.capacity() - __WriteCache.limit() >= byteBuffer.remaining();
	}

	private void EmptyCache()
	{
		__WriteCacheOffset = -1L;
		__WriteCache.clear().limit(0);
	}

	private void PutToCache(long offset, ByteBuffer byteBuffer)
	{
		final int size = byteBuffer.remaining();

		// The limit grows with the data, so the limit always equals the number of cached bytes.
		__WriteCache.limit(__WriteCache.position() + size);
		__WriteCache.put(byteBuffer);

		if (IsEmptyCache())
			__WriteCacheOffset = offset;
	}

	void FlushCache() throws IOException
	{
		if (IsEmptyCache())
			return;

		// Writes bytes from 0 up to the limit, which is every cached byte.
		__WriteCache.position(0);
		__BlockDevice.write(__WriteCacheOffset, __WriteCache);
		EmptyCache();
	}

	private void FlushCacheAndWrite(long devOffset, ByteBuffer byteBuffer) throws IOException
	{
		FlushCache();
		__BlockDevice.write(devOffset, byteBuffer);
	}

	@Override
	public void io(long devOffset, ByteBuffer byteBuffer) throws IOException
	{
		if (IsEmptyCache())
			PutToCache(devOffset, byteBuffer);
		else if (IsConsecutiveWrite(devOffset))
		{
			// A consecutive write that does not fit is written directly after the flush instead of
			// starting a new cache.
			if (IsEnoughSpaceInCache(byteBuffer))
				PutToCache(devOffset, byteBuffer);
			else
				FlushCacheAndWrite(devOffset, byteBuffer);
		}
		else
			FlushCacheAndWrite(devOffset, byteBuffer);
	}
}
