package Common;

/**
 * Worker thread of a disk: it sleeps on the action monitor until SetAction and Notify hand it an
 * action, runs it, then clears the action and wakes the caller waiting on the result monitor.
 * Only one action is pending at a time; the disk serialises its callers.
 */
public class CommonThread extends Thread
{
	private final Object __ActionMonitor;
	private final Object __ResultMonitor;
	private volatile IMethodInvoker __Action;
	private volatile boolean __IsActionAllowed;
	private volatile boolean __Stopped;

	public CommonThread(Object actionMonitor, Object resultMonitor)
	{
		if (actionMonitor == null)
			throw new IllegalArgumentException("actionMonitor");
		if (resultMonitor == null)
			throw new IllegalArgumentException("resultMonitor");

		__ActionMonitor = actionMonitor;
		__ResultMonitor = resultMonitor;
		__IsActionAllowed = false;
		__Stopped = false;
		setDaemon(true);
	}

	public void SetThreadName(String name)
	{
		setName(name);
	}

	/**
	 * Queues the action; it runs once Notify wakes the thread. From here until it has run,
	 * IsActionAllowed is true.
	 */
	public void SetAction(IMethodInvoker action)
	{
		if (action == null)
			throw new IllegalArgumentException("action");

		synchronized (__ActionMonitor)
		{
			__Action = action;
			__IsActionAllowed = true;
		}
	}

	public void Notify()
	{
		synchronized (__ActionMonitor)
		{
			__ActionMonitor.notifyAll();
		}
	}

	/**
	 * True while an action is queued or running.
	 */
	public boolean IsActionAllowed()
	{
		return __IsActionAllowed;
	}

	/**
	 * Ends the loop once the current action, if any, has returned. The caller wakes the thread
	 * through the action monitor.
	 */
	public void Stop()
	{
		__Stopped = true;
	}

	public boolean Stopped()
	{
		return __Stopped;
	}

	@Override
	public void run()
	{
		while (!__Stopped)
		{
			IMethodInvoker action;

			synchronized (__ActionMonitor)
			{
				// The queued action is checked before waiting, so a Notify that came before the
				// wait is not lost.
				while (!__Stopped && __Action == null)
				{
					try
					{
						__ActionMonitor.wait();
					}
					catch (InterruptedException ex)
					{
						return;
					}
				}

				if (__Stopped)
					return;

				action = __Action;
				__Action = null;
			}

			try
			{
				action.Run();
			}
			catch (Exception ex)
			{
				AtolaLogger.WriteError(ex);
			}
			finally
			{
				__IsActionAllowed = false;

				synchronized (__ResultMonitor)
				{
					__ResultMonitor.notifyAll();
				}
			}
		}
	}
}
