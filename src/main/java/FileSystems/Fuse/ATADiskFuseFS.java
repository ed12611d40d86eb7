/*
 * Mounts a FUSE filesystem that exposes an ATA disk, or its sectors up to an end LBA, as a single
 * file under a mount point, then polls the filesystem type of that directory to confirm the mount.
 * unmount flushes buffered writes, unmounts and waits for the type to change back. Read and write
 * byte counts are reported to an optional notifier.
 */
package FileSystems.Fuse;

import DalmeTix.ATADisk;

import Common.Block;
import Common.ShellHelper;
import Common.ShellResult;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.fusejna.FuseException;

public class ATADiskFuseFS
{
	private final int WAIT_TIME = 1000;
	private final FuseFsImpl __Fs;
	public final Path FilePathAbsolute;

	private ATADiskFuseFS(ATADisk disk, Path mountPoint, Block diskSubRange, IReadWriteNotification notifier) throws IOException, UnsatisfiedLinkError, FuseException
	{
		__Fs = new FuseFsImpl(disk, diskSubRange, notifier);
		// The file path is the mount point plus the disk model name, so mounting at its parent
		// mounts on the given directory.
		FilePathAbsolute = Paths.get(mountPoint.toAbsolutePath().toString(), __Fs.Filename);

		__Fs.mount(FilePathAbsolute.getParent().toFile(), false);

		// If the mount is not seen within WAIT_TIME milliseconds, construction fails with an
		// IOException.
		if (!WaitMounted())
			throw new IOException();
	}

	public ATADiskFuseFS(ATADisk disk, Path mountPoint) throws IOException, UnsatisfiedLinkError, FuseException
	{
		this(disk, mountPoint, new Block(0L, disk.SectorCount()),
				new EmptyNotification());
	}

	public ATADiskFuseFS(ATADisk disk, Path mountPoint, IReadWriteNotification notifier) throws IOException, UnsatisfiedLinkError, FuseException
	{
		this(disk, mountPoint, new Block(0L, disk.SectorCount()),
				notifier);
	}

	public ATADiskFuseFS(ATADisk disk, Path mountPoint, IReadWriteNotification notifier, long endLbaExclusive) throws IOException, UnsatisfiedLinkError, FuseException
	{
		// The range starts at sector 0, so its sector count equals endLbaExclusive.
		this(disk, mountPoint, new Block(0L, endLbaExclusive),
				notifier);
	}

	private boolean WaitMounted()
	{
		return Wait(WAIT_TIME, "fuseblk");
	}

	private boolean WaitUnmounted()
	{
		return Wait(WAIT_TIME, "ext");
	}

	/**
	 * Runs stat -f every 100 ms until the reported filesystem type starts with statStr or
	 * timeoutMs has passed; returns false on timeout or interrupt.
	 */
	private boolean Wait(int timeoutMs, String statStr)
	{
		long time = System.nanoTime();
		do
		{
			//	Path is single-quoted so the shell treats it as one literal argument
			ShellResult res = ShellHelper.RunShellCommandFull("stat -f -c '%T' '" +
					FilePathAbsolute.getParent().toString().replace("'", "'\\''") + "'");
			if (res.TrimmedOutput().startsWith(statStr))
				return true;

			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ex)
			{
				return false;
			}
		}
		while ((System.nanoTime() - time) / 1000000 < timeoutMs);

		return false;
	}

	public void unmount() throws IOException, FuseException
	{
		// Cached writes are flushed first so they reach the disk before the filesystem goes away.
		__Fs.FlushCache();
		__Fs.unmount();
		WaitUnmounted();
	}

	/**
	 * Default notifier that discards the counts.
	 */
	private static class EmptyNotification implements IReadWriteNotification
	{
		@Override
		public void read(int bytesRead)
		{
		}

		@Override
		public void write(int bytesWritten)
		{
		}
	}

	public interface IReadWriteNotification
	{
		public void read(int bytesRead);

		public void write(int bytesWritten);
	}
}
