/*
 * True when a timestamped measurement is older than averageMeasureSeconds; with 10 seconds,
 * anything before now minus 10000 ms.
 */
package gpio.measure

internal object AverageMeasureExpired : (Pair<Long, PortMeasureCurrent>) -> Boolean {
    override fun invoke(it: Pair<Long, PortMeasureCurrent>): Boolean =
        it.first < System.currentTimeMillis() - CurrentMeterImpl.averageMeasureSeconds * 1000
}
