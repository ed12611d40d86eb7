package Common.Pools;

import com.google.common.base.Preconditions;

import java.lang.reflect.Array;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one array per length and hands the same array out again on every Allocate of that
 * length, so a hot path does not allocate. Its contents are valid only until the next Allocate
 * of the same length; a caller that keeps them longer must copy them.
 */
public class ArrayPool<T>
{
	private final ConcurrentHashMap<Integer, T[]> __Arrays = new ConcurrentHashMap<>();

	/**
	 * Returns an array of exactly count elements of type. The array may still hold the values
	 * written after the previous Allocate of this length.
	 */
	@SuppressWarnings("unchecked")
	public T[] Allocate(Class<T> type, int count)
	{
		Preconditions.checkArgument(type != null, "type");
		Preconditions.checkArgument(count >= 0, "count");

		return __Arrays.computeIfAbsent(count, c -> (T[]) Array.newInstance(type, c));
	}
}
