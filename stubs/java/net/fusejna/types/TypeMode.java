package net.fusejna.types;

import ru.serce.jnrfuse.struct.FileStat;

/**
 * Stand-in for fuse-jna's TypeMode (fuse-jna is not served by Maven Central), handing on to
 * jnr-fuse's FileStat mode bits.
 */
public final class TypeMode
{
	private TypeMode()
	{
	}

	/**
	 * The type of a node, with the usual permissions for it: rwxr-xr-x for a directory, rw-r--r--
	 * for a file.
	 */
	public enum NodeType
	{
		DIRECTORY(FileStat.S_IFDIR | 0755),
		FILE(FileStat.S_IFREG | 0644);

		private final int __Mode;

		NodeType(int mode)
		{
			__Mode = mode;
		}

		/**
		 * st_mode: the type bits and the permissions.
		 */
		public int Mode()
		{
			return __Mode;
		}
	}
}
