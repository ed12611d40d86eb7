package net.fusejna;

/**
 * Stand-in for fuse-jna's DirectoryFiller (fuse-jna is not served by Maven Central), handing on to
 * jnr-fuse's FuseFillDir: adds entries to the listing that readdir answers.
 */
public interface DirectoryFiller
{
	/**
	 * Adds the entry named by the last component of path ("/disk" adds "disk"). False when the
	 * listing is full.
	 */
	boolean add(String path);
}
