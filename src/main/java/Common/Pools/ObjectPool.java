package Common.Pools;

import Common.IObjectFactory;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe pool of reusable objects. Allocate hands out a free object or makes one with the
 * factory; Free gives it back. The pool has no size cap and does not reset objects. close hands
 * every pooled object to the utilizer, if there is one, for example to release native handles.
 */
public class ObjectPool<T> implements AutoCloseable
{
	private final Queue<T> __Pool = new ConcurrentLinkedQueue<>();
	private final IObjectFactory<T> __Factory;
	private final Function<? super T, ?> __Utilizer;
	private volatile boolean __Closed = false;

	public ObjectPool(IObjectFactory<T> factory)
	{
		this(factory, null);
	}

	/**
	 * @param utilizer Applied to each object the pool drops on close; null drops them as they are.
	 */
	public ObjectPool(IObjectFactory<T> factory, Function<? super T, ?> utilizer)
	{
		Preconditions.checkArgument(factory != null, "factory");
		__Factory = factory;
		__Utilizer = utilizer;
	}

	public T Allocate()
	{
		Preconditions.checkState(!__Closed, "The pool is closed");

		T obj = __Pool.poll();
		return obj != null ? obj : __Factory.Create();
	}

	/**
	 * Gives obj back for reuse. Once the pool is closed, obj goes to the utilizer instead.
	 */
	public void Free(T obj)
	{
		Preconditions.checkArgument(obj != null, "obj");

		__Pool.offer(obj);
		// An object given back while close runs, or after it, is utilized here, so none is left
		// in a closed pool.
		if (__Closed)
		{
			UtilizeAll();
		}
	}

	/**
	 * Utilizes every pooled object. Objects still allocated are utilized when they are freed.
	 */
	@Override
	public void close()
	{
		__Closed = true;
		UtilizeAll();
	}

	private void UtilizeAll()
	{
		for (T obj; (obj = __Pool.poll()) != null;)
		{
			if (__Utilizer != null)
			{
				__Utilizer.apply(obj);
			}
		}
	}
}
