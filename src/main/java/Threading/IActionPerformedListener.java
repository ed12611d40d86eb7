/*
 * Callback taking one object once an action is performed.
 */
package Threading;

public interface IActionPerformedListener
{
    void ActionPerformed(Object object);
}
