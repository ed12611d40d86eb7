package Common.Pools;

import com.google.common.base.Preconditions;

import java.lang.ref.SoftReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Process-wide, thread-safe pool of large byte arrays (data packets, sector buffers), kept apart
 * by length. Get(size) always returns an array of exactly size bytes; a reused one is not cleared.
 * Arrays below MIN_POOLED_SIZE are not pooled. Pooled arrays are held by soft references, so the
 * garbage collector can take them back when memory runs low.
 */
public final class LargeByteArrayPool
{
	/**
	 * 64 KiB = 65,536 bytes. Smaller arrays are cheaper to allocate than to pool.
	 */
	private static final int MIN_POOLED_SIZE = 64 * 1024;
	/**
	 * At most this many free arrays are kept for each length; more are left to the collector.
	 */
	private static final int MAX_ARRAYS_PER_SIZE = 8;

	private static final ConcurrentHashMap<Integer, Queue<SoftReference<byte[]>>> __Pools = new ConcurrentHashMap<>();

	private LargeByteArrayPool()
	{
	}

	public static byte[] Get(int size)
	{
		Preconditions.checkArgument(size >= 0, "size");

		if (size >= MIN_POOLED_SIZE)
		{
			Queue<SoftReference<byte[]>> pool = __Pools.get(size);
			if (pool != null)
			{
				// References cleared by the collector are skipped.
				for (SoftReference<byte[]> reference; (reference = pool.poll()) != null;)
				{
					byte[] array = reference.get();
					if (array != null)
					{
						return array;
					}
				}
			}
		}

		return new byte[size];
	}

	/**
	 * Gives array back for reuse by a later Get of the same length; any array may be given, not
	 * only those from Get. The caller must not use it afterwards. Null is ignored.
	 */
	public static void Free(byte[] array)
	{
		if (array == null || array.length < MIN_POOLED_SIZE)
		{
			return;
		}

		Queue<SoftReference<byte[]>> pool = __Pools.computeIfAbsent(array.length, s -> new ConcurrentLinkedQueue<>());
		// size() walks the queue, but it holds at most MAX_ARRAYS_PER_SIZE entries. Two threads may
		// both pass the check, so the cap can be exceeded by a few arrays.
		if (pool.size() < MAX_ARRAYS_PER_SIZE)
		{
			pool.offer(new SoftReference<>(array));
		}
	}
}
