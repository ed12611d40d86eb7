/*
 * Polled flag: when IsStopped is true, work that checks it is abandoned.
 */
package MeltaNix;

public interface StopCheckable
{
    boolean IsStopped(); 
}
