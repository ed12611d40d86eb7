/*
 * Describes a current meter for the 5 V and 12 V rails: instant, averaged and peak readings with
 * adjustable window lengths, stoppable asynchronous per-port measurement, calibration lookup and a
 * byte dump.
 */
package gpio.measure

import kotlinx.coroutines.Deferred

interface ICurrentMeter {
    val currentI5: Double
    val currentI12: Double
    val averageI5: Double
    val averageI12: Double
    val peakI5: Double
    val peakI12: Double
    var averageMeasureSeconds: Int
    var peakMeasureSeconds: Int
    var currentGpioIndexForMeasure: Int?
    fun StopMeasure()
    fun MeasurePortAsync(gpioIndex: Int, count: Int, timeout: Int): Deferred<List<PortMeasureCurrent>>?
    fun IsMeasureEnabled(gpioIndex: Int): Boolean
    fun GetCalibrationData(is5V: Boolean, gpioIndex: Int): Double
    fun GetMeasuresDump(): ByteArray
}
