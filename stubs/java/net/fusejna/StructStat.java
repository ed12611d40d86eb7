package net.fusejna;

import jnr.ffi.Platform;
import jnr.ffi.Struct;

import net.fusejna.types.TypeMode;

import ru.serce.jnrfuse.struct.FileStat;

/**
 * Stand-in for fuse-jna's StructStat (fuse-jna is not served by Maven Central), handing on to
 * jnr-fuse's FileStat: the attributes that getattr fills in.
 */
public final class StructStat
{
	private StructStat()
	{
	}

	/**
	 * Sets fields of the struct stat that libfuse passed to getattr; each setter returns the
	 * wrapper so that calls chain.
	 */
	public static final class StatWrapper
	{
		/**
		 * jnr-fuse lays struct stat out as on x86_64. In the generic Linux layout (aarch64)
		 * st_mode is the int at byte 16, st_size the long at 48 and the seconds of the access,
		 * modification and status change times the longs at 72, 88 and 104; there the fields are
		 * written at those places.
		 */
		private static final boolean GENERIC_LAYOUT = Platform.getNativePlatform().getCPU() == Platform.CPU.AARCH64;
		private static final int[] GENERIC_TIMES = { 72, 88, 104 };
		private final FileStat __Stat;

		public StatWrapper(FileStat stat)
		{
			__Stat = stat;
		}

		public StatWrapper setMode(TypeMode.NodeType type)
		{
			if (GENERIC_LAYOUT)
				Struct.getMemory(__Stat).putInt(16, type.Mode());
			else
				__Stat.st_mode.set(type.Mode());
			return this;
		}

		/**
		 * Access, modification and status change times, in seconds since the epoch.
		 */
		public StatWrapper setAllTimesSec(long seconds)
		{
			if (GENERIC_LAYOUT)
			{
				for (int offset : GENERIC_TIMES)
					Struct.getMemory(__Stat).putLong(offset, seconds);
				return this;
			}
			__Stat.st_atim.tv_sec.set(seconds);
			__Stat.st_mtim.tv_sec.set(seconds);
			__Stat.st_ctim.tv_sec.set(seconds);
			return this;
		}

		/**
		 * Size in bytes.
		 */
		public StatWrapper size(long size)
		{
			if (GENERIC_LAYOUT)
				Struct.getMemory(__Stat).putLong(48, size);
			else
				__Stat.st_size.set(size);
			return this;
		}
	}
}
