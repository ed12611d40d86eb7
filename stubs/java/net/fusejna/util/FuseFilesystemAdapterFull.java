package net.fusejna.util;

import com.kenai.jffi.MemoryIO;

import java.io.File;
import java.nio.ByteBuffer;

import jnr.ffi.Pointer;

import net.fusejna.DirectoryFiller;
import net.fusejna.ErrorCodes;
import net.fusejna.FuseException;
import net.fusejna.StructFuseFileInfo;
import net.fusejna.StructStat;

import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;

/**
 * Stand-in for fuse-jna's FuseFilesystemAdapterFull (fuse-jna is not served by Maven Central),
 * handing on to jnr-fuse: a file system answers the operations it overrides, the others report
 * ENOSYS, and mount/unmount run it through jnr-fuse and libfuse (libfuse.so.2). Constructing one
 * loads libfuse and throws UnsatisfiedLinkError where it is missing.
 */
public abstract class FuseFilesystemAdapterFull
{
	private final Bridge __Fs = new Bridge();

	/**
	 * Options passed to libfuse after the mount point, such as "-o", "max_write=...".
	 */
	protected String[] getOptions()
	{
		return new String[0];
	}

	public int getattr(String path, StructStat.StatWrapper stat)
	{
		return -ErrorCodes.ENOSYS();
	}

	/**
	 * buffer holds size bytes from its position; returns the bytes read or a negated errno.
	 */
	public int read(String path, ByteBuffer buffer, long size, long offset, StructFuseFileInfo.FileInfoWrapper info)
	{
		return -ErrorCodes.ENOSYS();
	}

	/**
	 * buffer holds the size bytes to write; returns the bytes written or a negated errno.
	 */
	public int write(String path, ByteBuffer buffer, long size, long offset, StructFuseFileInfo.FileInfoWrapper info)
	{
		return -ErrorCodes.ENOSYS();
	}

	public int readdir(String path, DirectoryFiller filler)
	{
		return -ErrorCodes.ENOSYS();
	}

	public int flush(String path, StructFuseFileInfo.FileInfoWrapper info)
	{
		return -ErrorCodes.ENOSYS();
	}

	public int fsync(String path, int datasync, StructFuseFileInfo.FileInfoWrapper info)
	{
		return -ErrorCodes.ENOSYS();
	}

	/**
	 * Mounts on the directory mountPoint. Blocking runs the file system in this thread until it is
	 * unmounted; otherwise it runs in a thread of its own and this returns once it is up (jnr-fuse
	 * gives it up to 2 s to fail).
	 */
	public void mount(File mountPoint, boolean blocking) throws FuseException
	{
		try
		{
			__Fs.mount(mountPoint.toPath(), blocking, false, getOptions());
		}
		catch (ru.serce.jnrfuse.FuseException ex)
		{
			throw new FuseException("Cannot mount " + mountPoint, ex);
		}
	}

	/**
	 * Unmounts through fusermount, or umount where that is missing.
	 */
	public void unmount() throws FuseException
	{
		try
		{
			__Fs.umount();
		}
		catch (ru.serce.jnrfuse.FuseException ex)
		{
			throw new FuseException("Cannot unmount", ex);
		}
	}

	/**
	 * libfuse's buffer as a direct ByteBuffer, with no copy, as the file systems here expect.
	 */
	private static ByteBuffer Buffer(Pointer buf, long size)
	{
		return MemoryIO.getInstance().newDirectByteBuffer(buf.address(), (int) size);
	}

	/**
	 * The jnr-fuse file system that libfuse calls; it hands each operation on to the adapter.
	 */
	private final class Bridge extends FuseStubFS
	{
		@Override
		public int getattr(String path, FileStat stat)
		{
			return FuseFilesystemAdapterFull.this.getattr(path, new StructStat.StatWrapper(stat));
		}

		@Override
		public int read(String path, Pointer buf, long size, long offset, FuseFileInfo fi)
		{
			return FuseFilesystemAdapterFull.this.read(path, Buffer(buf, size), size, offset, new StructFuseFileInfo.FileInfoWrapper());
		}

		@Override
		public int write(String path, Pointer buf, long size, long offset, FuseFileInfo fi)
		{
			return FuseFilesystemAdapterFull.this.write(path, Buffer(buf, size), size, offset, new StructFuseFileInfo.FileInfoWrapper());
		}

		@Override
		public int readdir(String path, Pointer buf, FuseFillDir filter, long offset, FuseFileInfo fi)
		{
			// Entries go without attributes and offsets, so libfuse lists them all in one call.
			return FuseFilesystemAdapterFull.this.readdir(path,
					name -> filter.apply(buf, name.substring(name.lastIndexOf('/') + 1), null, 0) == 0);
		}

		@Override
		public int flush(String path, FuseFileInfo fi)
		{
			return FuseFilesystemAdapterFull.this.flush(path, new StructFuseFileInfo.FileInfoWrapper());
		}

		@Override
		public int fsync(String path, int isdatasync, FuseFileInfo fi)
		{
			return FuseFilesystemAdapterFull.this.fsync(path, isdatasync, new StructFuseFileInfo.FileInfoWrapper());
		}
	}
}
