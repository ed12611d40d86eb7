/*
 * True when a timestamped measurement predates the peak window, which is peakMeasureSeconds times
 * 1000 milliseconds before now.
 */
package gpio.measure

internal object PeakMeasureExpired : (Pair<Long, PortMeasureCurrent>) -> Boolean {
    override fun invoke(it: Pair<Long, PortMeasureCurrent>): Boolean =
        it.first < System.currentTimeMillis() - CurrentMeterImpl.peakMeasureSeconds * 1000
}
