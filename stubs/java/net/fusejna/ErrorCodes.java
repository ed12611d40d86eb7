package net.fusejna;

/**
 * Stand-in for fuse-jna's ErrorCodes (fuse-jna is not served by Maven Central), handing on to
 * jnr-fuse: the platform's errno values that the file system returns negated.
 */
public final class ErrorCodes
{
	private ErrorCodes()
	{
	}

	public static int ENOENT()
	{
		return ru.serce.jnrfuse.ErrorCodes.ENOENT();
	}

	public static int EIO()
	{
		return ru.serce.jnrfuse.ErrorCodes.EIO();
	}

	public static int ENOSYS()
	{
		return ru.serce.jnrfuse.ErrorCodes.ENOSYS();
	}
}
