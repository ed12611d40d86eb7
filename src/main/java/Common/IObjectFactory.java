package Common;

/**
 * Makes new objects of one kind, for example for an ObjectPool that has none free.
 */
public interface IObjectFactory<T>
{
	T Create();
}
