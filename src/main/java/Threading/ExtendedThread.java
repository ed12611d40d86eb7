/*
 * Runs one action at a time on a dedicated thread: NotifyToPerformAction waits for any running
 * action, stores its argument in __ThreadObject and wakes run(), which performs the pre, main and
 * post actions under __ActionPerformingMonitor and then notifies waiters. __ActionStarted marks an
 * action as handed over or running and is cleared when it ends. Stop sets __Stopped, wakes the
 * loop and joins the thread.
 */
package Threading;

import Common.AtolaLogger;

public abstract class ExtendedThread extends Thread
{
    protected boolean __Stopped = false;
    protected final Object __ActionPerformingMonitor;
    protected final Object __StartActionMonitor = new Object();
    protected boolean __ActionStarted;
    /**
     * Holds the argument of the latest NotifyToPerformAction; nothing here clears it.
     */
    protected Object __ThreadObject;

    /* Constructors */

    public ExtendedThread()
    {
        __ActionPerformingMonitor = new Object();
        __ActionStarted = false;
    }

    /* Class Methods */

    private void ProcessAction()
    {
        try
        {
            PerformPreActions();
            PerformAction();
        }
        finally
        {
            PerformPostActions();
            // Cleared even when the action throws, so WaitActionPerforming stops looping.
            __ActionStarted = false;
        }
    }

    protected abstract void PerformAction();

    protected void PerformPreActions()
    {
        // No logic is needed. This is placeholder for override if needed
    }

    protected void HandleException(Exception e)
    {
        AtolaLogger.WriteCritical(e);
    }

    protected void PerformPostActions()
    {
        // No logic is needed. This is placeholder for override if needed
    }

    protected void OnFinishProcess()
    {
        // No logic is needed. This is placeholder for override if needed
    }

    /* Public Methods */

    public void Stop()
    {
        __Stopped = true;

        synchronized (__StartActionMonitor)
        {
            // Setting the flag breaks run() out of its wait loop; it then sees __Stopped and
            // returns without running an action.
            __ActionStarted = true;
            __StartActionMonitor.notify();
        }

        try
        {
            join();
        }catch(InterruptedException ex)
        {
            AtolaLogger.WriteError(ex);
        }
        finally
        {
            __ActionStarted = false;
        }
    }

    @Override
    public void run()
    {
        try
        {
            while (!__Stopped)
            {
                synchronized (__StartActionMonitor)
                {
                    try
                    {
                        // Loops over spurious wakeups, leaving only when an action is handed over
                        // or a stop is requested.
                        do
                        {
                            if (__ActionStarted)
                                break;

                            __StartActionMonitor.wait();
                        }
                        while (!__Stopped);
                    }
                    catch (InterruptedException ex)
                    {
                        AtolaLogger.WriteError(ex);
                    }
                    synchronized (__ActionPerformingMonitor)
                    {
                        if (__Stopped)
                            return;

                        // Runs with both monitors held, so Stop and NotifyToPerformAction block on
                        // __StartActionMonitor until the action ends.
                        ProcessAction();

                        __ActionPerformingMonitor.notifyAll();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The catch lies outside the loop, so an exception from any action ends the thread.
            HandleException(e);
        }
        finally
        {
            // No thread is left to clear __ActionStarted, so later callers must see the stop.
            __Stopped = true;
            OnFinishProcess();
        }
    }

    public void NotifyToPerformAction(Object object)
    {
        if (object == null)
            throw new IllegalArgumentException("object");

        if (__Stopped)
            return;

        while (true)
        {
            // Waits out any previous action, so a new object is not stored while one is pending.
            WaitActionPerforming();

            if (__Stopped)
                return;

            synchronized (__StartActionMonitor)
            {
                // Another caller may have handed over an action after the wait above.
                if (__ActionStarted)
                    continue;

                __ActionStarted = true;
                __ThreadObject = object;
                __StartActionMonitor.notify();
                return;
            }
        }
    }

    public void WaitActionPerforming()
    {
        while (__ActionStarted)
        {
            synchronized (__ActionPerformingMonitor)
            {
                try
                {
                    if (__Stopped)
                        break;

                    // A nonzero nanosecond argument makes this a bounded wait, so the flag is
                    // rechecked even if the notifyAll from run() came first.
                    __ActionPerformingMonitor.wait(0, 100);
                }
                catch (InterruptedException ex)
                {
                    AtolaLogger.WriteWarning(ex);
                }
            }
        }
    }
}
