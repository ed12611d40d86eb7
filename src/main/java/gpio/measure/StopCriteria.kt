/*
 * Decides from elapsed milliseconds and processed count when a measuring loop ends; a set
 * CurrentMeterImpl.StopToken ends it regardless of limits.
 */
package gpio.measure

internal class StopCriteria(
    private val measurementCount: Int,
    private val timeout: Int
) : (Long, Int) -> Boolean {
    override fun invoke(elapsedMs: Long, processedMeasurements: Int): Boolean {
        if (CurrentMeterImpl.StopToken?.get() == true)
            return true;
        // Neither a count nor a timeout: run until stopped
        if (measurementCount == 0 && timeout == 0)
            return false;
        if (measurementCount == 0)
            return elapsedMs >= timeout;

        // With both limits set, whichever is reached first wins: count 100 and timeout 200 stop at
        // 100 samples or 200 ms.
        return (timeout != 0 && elapsedMs >= timeout) || processedMeasurements >= measurementCount;
    }
}
