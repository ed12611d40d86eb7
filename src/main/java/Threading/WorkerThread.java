/*
 * Runs a SwingWorker on its own single-thread executor instead of SwingWorker.execute, and holds a
 * listener exposed through ActionPerformedListener().
 */
package Threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.swing.SwingWorker;

public class WorkerThread extends SwingWorker<Object, Object>
{
    protected final IActionPerformedListener __ActionPerformedListener;
    private final ThreadPoolExecutor __Executor;

    /* Constructors */

    @SuppressWarnings("unused")
    private WorkerThread()
    {
        __ActionPerformedListener = null;
        __Executor = CreateExecutor();
    }

    public WorkerThread(IActionPerformedListener actionPerformedListener)
    {
        __ActionPerformedListener = actionPerformedListener;
        __Executor = CreateExecutor();
    }

    /* Class Methods */

    private ThreadPoolExecutor CreateExecutor()
    {
        // One thread, so submitted runs happen one after another.
        return (ThreadPoolExecutor)Executors.newFixedThreadPool(1);
    }

    /* Overrides */

    @Override
    protected Object doInBackground() throws Exception
    {
        // The base class has no background work; an instance that doesn't override this ends with
        // the exception held by the worker.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /* Public Methods */

    public final IActionPerformedListener ActionPerformedListener()
    {
        return __ActionPerformedListener;
    }

    public final void Start()
    {
        __Executor.execute(this);
    }

    public void Stop()
    {
        // shutdown lets a running worker finish but rejects later Start calls.
        __Executor.shutdown();
    }
}
