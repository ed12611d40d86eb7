/*
 * Pairs an imaging Action with an error count.
 */
package MeltaNix.Imaging;

import com.google.common.base.Preconditions;

public final class ConsecutiveErrorAction
{
    private Action __Action;
    private int __ErrorCount;

    /**
     * Leaves the action null and the count at 0.
     */
    public ConsecutiveErrorAction()
    {

    }

    public ConsecutiveErrorAction(Action action, int errorCount)
    {
        // The action may not be null; the count is not range-checked.
        Preconditions.checkNotNull(action);
       
        __Action = action;
        __ErrorCount = errorCount;
    }


    public Action Action()
    {
        return __Action;
    }

    public int ErrorCount()
    {
        return __ErrorCount;
    }
    
}
