/*
 * Resets CurrentMeterImpl for a fresh measurement, then measures the port; setup must come before
 * the measuring call.
 */
package gpio.measure

internal suspend fun measurePortSuspending(timeout: Int, count: Int, gpioIndex: Int): List<PortMeasureCurrent> {
    CurrentMeterImpl.MakeSetupForNewMeasure()
    return CurrentMeterImpl.MeasurePort(timeout, count, gpioIndex)
}
