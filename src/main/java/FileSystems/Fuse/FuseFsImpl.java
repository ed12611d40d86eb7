/*
 * Implements the FUSE callbacks for a filesystem whose root holds one file named after the disk
 * model, sized and positioned by a sector range of the disk. Reads and writes are shifted by the
 * range's start, trimmed at its end and passed to DoRead or DoWrite. Writes go through DoWrite's
 * cache under a lock on it, and read, flush and fsync flush that cache first so buffered data
 * reaches the disk. Callbacks return a byte count or zero on success and a negated errno on
 * failure.
 */
package FileSystems.Fuse;

import DalmeTix.ATADisk;

import Common.AtolaLogger;
import Common.Block;

import FileSystems.BlockDevice.ATADiskBlockDevice;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.fusejna.DirectoryFiller;
import net.fusejna.ErrorCodes;
import net.fusejna.StructFuseFileInfo;
import net.fusejna.StructStat;
import net.fusejna.types.TypeMode;
import net.fusejna.util.FuseFilesystemAdapterFull;

class FuseFsImpl extends FuseFilesystemAdapterFull
{
	/**
	 * Absolute path of the single file inside the mount: a separator followed by the model string.
	 */
	final String Filename;
	private final DoWrite __IoWrite;
	private final DoRead __IoRead;
	private final Block __DeviceRange;
	private ATADiskFuseFS.IReadWriteNotification __Notifier;
	/**
	 * Seconds since the epoch, reported as every timestamp of the file.
	 */
	private final long __CreationTime = System.currentTimeMillis() / 1000;

	FuseFsImpl(ATADisk disk, Block range, ATADiskFuseFS.IReadWriteNotification notifier)
	{
		ATADiskBlockDevice blockDevice = new ATADiskBlockDevice(disk);

		Filename = File.separator + disk.Model();
		__IoWrite = new DoWrite(blockDevice);
		__IoRead = new DoRead(blockDevice);
		__DeviceRange = range;

		__Notifier = notifier;
	}

	@Override
	protected String[] getOptions()
	{
		// max_write matches DoWrite's 2 MiB cache, so a single write can fit into an empty cache.
		String[] options =
		{
			"-o", "big_writes",
			"-o", "max_write=2097152"
		};

		return options;
	}

	void FlushCache() throws IOException
	{
		// Same lock as write, so a flush never runs while a write is filling the cache.
		synchronized (__IoWrite)
		{
			__IoWrite.FlushCache();
		}
	}

	@Override
	public int getattr(final String path, final StructStat.StatWrapper stat)
	{
		if (path.equals(File.separator))
		{
			stat.setMode(TypeMode.NodeType.DIRECTORY);
			return 0;
		}

		if (!path.equals(Filename))
			return -ErrorCodes.ENOENT();

		try
		{
			// The file size is the range's sector count times 512 bytes.
			stat.setMode(TypeMode.NodeType.FILE).setAllTimesSec(__CreationTime).size(__DeviceRange.Count() * 512L);
			return 0;
		}
		catch (Throwable ex)
		{
			AtolaLogger.WriteError(ex);
			return -ErrorCodes.EIO();
		}
	}

	@Override
	public int read(String path, ByteBuffer buffer, long size, long offset, StructFuseFileInfo.FileInfoWrapper info)
	{
		try
		{
			FlushCache(); //	Flush pending cached writes so the read sees them

			return ReadWrite(path, buffer, size, offset, __IoRead);
		}
		catch (Throwable e)
		{
			AtolaLogger.WriteError(e);
			return -ErrorCodes.EIO();
		}
	}

	@Override
	public int write(String path, ByteBuffer buffer, long size, long offset, StructFuseFileInfo.FileInfoWrapper wrapper)
	{
		try
		{
			synchronized (__IoWrite)
			{
				return ReadWrite(path, buffer, size, offset, __IoWrite);
			}
		}
		catch (Throwable e)
		{
			AtolaLogger.WriteError(e);
			return -ErrorCodes.EIO();
		}
	}

	private int ReadWrite(String path, ByteBuffer buffer, long size, long offset, IDoReadWrite io) throws IOException
	{
		if (!path.equals(Filename))
			return -ErrorCodes.ENOENT();


		// The buffer must hold exactly size bytes; any other case is refused with ENOSYS.
		if (buffer.remaining() != size)
			return -ErrorCodes.ENOSYS();

		int res = TrimRequestDoReadWrite(offset, size, buffer, io);

		return res;
	}

	private int TrimRequestDoReadWrite(long requestOffset, long requestSize, ByteBuffer requestBuffer, IDoReadWrite readWrite) throws IOException
	{
		long realDiskOffset = requestOffset + __DeviceRange.LBA() * 512L;
		// Example: a 100-sector range is 51200 bytes; offset 51000 with size 4096 is trimmed to
		// 200 bytes, and any offset at or past 51200 returns 0 as end of file.
		int trimmedSize = (int) Math.min(requestSize, (__DeviceRange.Count() * 512L) - requestOffset);
		if (trimmedSize <= 0)
			return 0;

		if (trimmedSize < requestSize)
			requestBuffer.limit(requestBuffer.position() + trimmedSize);

		readWrite.io(realDiskOffset, requestBuffer);

		// The notifier receives the trimmed count, not the requested size.
		if (readWrite == __IoRead)
			__Notifier.read(trimmedSize);
		else
			__Notifier.write(trimmedSize);

		return trimmedSize;
	}

	@Override
	public int readdir(String path, DirectoryFiller filler)
	{
		// Lists the single file whatever path is passed.
		filler.add(Filename);
		return 0;
	}

	@Override
	public int flush(String path, StructFuseFileInfo.FileInfoWrapper info)
	{
		try
		{
			FlushCache();
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
			return -ErrorCodes.EIO();
		}

		return 0;
	}

	@Override
	public int fsync(String path, int datasync, StructFuseFileInfo.FileInfoWrapper info)
	{
		try
		{
			FlushCache();
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
			return -ErrorCodes.EIO();
		}

		return 0;
	}
}
