package Common.Pools;

import com.google.common.base.Preconditions;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe pool of small byte arrays, kept apart by length. Allocate(size) always returns an
 * array of exactly size bytes. Reused arrays are not cleared, so they may hold old contents.
 */
public class ByteArrayPool
{
	private final ConcurrentHashMap<Integer, Queue<byte[]>> __Pools = new ConcurrentHashMap<>();

	public byte[] Allocate(int size)
	{
		Preconditions.checkArgument(size >= 0, "size");

		byte[] array = GetPool(size).poll();
		return array != null ? array : new byte[size];
	}

	/**
	 * Gives array back for reuse by a later Allocate of the same length. The caller must not use
	 * it afterwards.
	 */
	public void Free(byte[] array)
	{
		Preconditions.checkArgument(array != null, "array");

		GetPool(array.length).offer(array);
	}

	private Queue<byte[]> GetPool(int size)
	{
		return __Pools.computeIfAbsent(size, s -> new ConcurrentLinkedQueue<>());
	}
}
