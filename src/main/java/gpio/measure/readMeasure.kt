/*
 * Reads measurements until 100 samples, 200 ms or the stop token, whichever comes first.
 */
package gpio.measure

internal suspend fun readMeasure(isMainGpioIndex: Boolean): List<PortMeasureCurrent> {
    return CurrentMeterImpl.ReadMeasure(isMainGpioIndex, StopCriteria(100, 200), false)
}
