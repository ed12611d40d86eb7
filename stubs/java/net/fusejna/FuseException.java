package net.fusejna;

/**
 * Stand-in for fuse-jna's FuseException (fuse-jna is not served by Maven Central), handing on to
 * jnr-fuse: a mount or unmount that jnr-fuse could not do, with jnr-fuse's exception as the cause.
 */
public class FuseException extends Exception
{
	public FuseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
