package net.fusejna;

/**
 * Stand-in for fuse-jna's StructFuseFileInfo (fuse-jna is not served by Maven Central), handing
 * on to jnr-fuse: the open file's info passed to read, write, flush and fsync.
 */
public final class StructFuseFileInfo
{
	private StructFuseFileInfo()
	{
	}

	/**
	 * The file systems here only pass it on, so it carries none of jnr-fuse's FuseFileInfo.
	 */
	public static final class FileInfoWrapper
	{
	}
}
