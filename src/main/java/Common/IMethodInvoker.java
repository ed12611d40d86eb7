package Common;

/**
 * A piece of work handed to another thread, such as a disk's CommonThread, to run there.
 */
public interface IMethodInvoker
{
	Object Run(Object... params);
}
