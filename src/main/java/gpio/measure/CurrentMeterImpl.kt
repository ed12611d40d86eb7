/*
 * Measures 5 V and 12 V supply current on one GPIO port at a time. It keeps live, rolling-average
 * and rolling-peak values and a raw byte dump of what was read. MeasurePortAsync claims the single
 * running slot, MakeSetupForNewMeasure resets the shared state, and MeasurePort then selects the
 * port, starts the hardware measure and loops in ReadMeasure until a stop criterion holds, sending
 * the stop command and releasing the slot in finally. Each 4-byte sample is turned into currents
 * by ParseMeasureBuffer, minus per-port offsets that CalibratePort stores from an uncalibrated
 * reading. Because this is a singleton object, every field is shared by all callers.
 */
package gpio.measure

import DalmeTix.GPIO.GPIOMediator
import Common.AtolaLogger
import com.google.common.base.Stopwatch
import common.ElapsedMS
import common.byteArray
import gpio.IdeGpioListener
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.floor
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

internal object CurrentMeterImpl: ICurrentMeter {

        /**
         * Used three ways: as the interval passed to SelectCurrentMeasure, as the calibration read
         * length in milliseconds, and as the cap on how many parsed samples ReadMeasure keeps.
         */
        private const val MEASURE_INTERVAL = 2000L

    override var currentGpioIndexForMeasure: Int? = null

    /**
     * MakeSetupForNewMeasure puts a fresh flag here for each measurement; while it is null,
     * StopMeasure does nothing and the stop criteria read it as not stopped.
     */
    internal var StopToken: AtomicBoolean? = null

    /**
     * Set by compareAndSet in MeasurePortAsync so that only one measurement runs at once; the
     * finally blocks of MeasurePort and CalibratePortInternal clear it.
     */
    private val __IsRunning = AtomicBoolean(false)

    /**
     * Offsets keyed by GPIO index, in the same units as the parsed currents; normalizeCurrent
     * subtracts them, and a missing key counts as 0.
     */
    val portCalibrationI5 = HashMap<Int,Double>()
    val portCalibrationI12 = HashMap<Int,Double>()

    override var currentI5: Double = 0.0
        get() = field

    override var currentI12: Double = 0.0
        get() = field

    override var averageI5: Double = 0.0
        get() = field

    override var averageI12: Double = 0.0
        get() = field

    override var peakI5: Double = 0.0
        get() = field

    override var peakI12: Double = 0.0
        get() = field

    /**
     * Window lengths in seconds; an average window of 2 keeps only entries whose timestamp is at
     * most 2000 ms old.
     */
    override var averageMeasureSeconds: Int = 2
        get() = field

    override var peakMeasureSeconds: Int = 60
        get() = field

    /**
     * Each entry pairs a System.currentTimeMillis timestamp with an averaged sample so the windows
     * can drop stale entries.
     */
    private val __AverageMeasures = LinkedList<Pair<Long, PortMeasureCurrent>>()
    private val __PeakMeasures = LinkedList<Pair<Long, PortMeasureCurrent>>()

    private const val MEASURE_DUMP_MAX_SIZE = 1024 * 1024 // 1 MB in step of 4 bytes (short I5 - short I12)
    /**
     * Running byte total of __MeasuresDump, changed only under its lock so GetMeasuresDump can
     * size its buffer.
     */
    private var __MeasuresDumpSize = 0
    private val __MeasuresDump = LinkedList<ByteArray>()

    internal suspend fun MeasurePort(timeout: Int, measurementCount: Int, gpioIndex: Int) : List<PortMeasureCurrent> {

            // Set before any parsing so normalizeCurrent picks this port's calibration offsets.
            currentGpioIndexForMeasure = gpioIndex



            val measureList = ArrayList<PortMeasureCurrent>()

            try {
                GPIOMediator.Instance().SelectCurrentMeasure(gpioIndex, MEASURE_INTERVAL.toInt())
                GPIOMediator.Instance().SendStartMeasure(GPIOMediator.IsMainGpioIndex(gpioIndex))

                measureList.addAll(ReadMeasure(GPIOMediator.IsMainGpioIndex(gpioIndex), isStopped = StopCriteria(measurementCount, timeout)))
            }
            finally {
                GPIOMediator.Instance().SendStopMeasure(GPIOMediator.IsMainGpioIndex(gpioIndex))

                currentGpioIndexForMeasure = null
                StopToken?.set(true) // Cancels any Measure currently running
                __IsRunning.set(false)
            }

            return measureList;

    }

    // Stops on a stop request, on timeout (ms) or after the requested number of measurements
    internal fun CreateStopCriteria(measurementCount: Int, timeout: Int): (Long, Int) -> Boolean =
        { elapsedMs, processed ->
            StopToken?.get() == true || elapsedMs >= timeout || processed >= measurementCount
        }

    /**
     * Polls the hardware every 50 ms into a 1024-byte buffer and returns the retained parsed
     * samples; isStopped gets the elapsed milliseconds and the total samples parsed so far.
     */
    internal suspend fun ReadMeasure(useMainGpio: Boolean,
                                 isStopped: (Long, Int) -> Boolean,
                                 needCalibration: Boolean = true) : List<PortMeasureCurrent> {
        // Interval measure
        val measureBuffer = ByteArray(1024)
        val measurements = LinkedList<PortMeasureCurrent>()

        val time = Stopwatch.createStarted()
        var measurementProcessed = 0

        try {

            // Checked before each read, so a criterion that is already true returns an empty list.
            while(!isStopped(time.ElapsedMS(), measurementProcessed)) {

                try {
                    val rb = GPIOMediator.Instance().ReadMeasure(useMainGpio, measureBuffer)
                    measurementProcessed += ParseMeasureBuffer(rb, measureBuffer, measurements,
                        needCalibration)

                    // Averages every retained sample, not only this read; with no samples the
                    // division yields NaN, which zeroes the live values and skips the dump and
                    // window updates.
                    val averageMeasure = CalculateAverage(measurements);

                    if (averageMeasure.i5.isNaN() ||
                        averageMeasure.i12.isNaN()) {
                        currentI5 = 0.0
                        currentI12 = 0.0
                    }
                    else {
                        currentI5 = averageMeasure.i5
                        currentI12 = averageMeasure.i12

                        val buffer = ByteBuffer.wrap(measureBuffer, 0, rb)
                        AppendDumpMeasure(buffer.byteArray())
                        AppendAverageMeasure(averageMeasure)
                        AppendPeakMeasure(averageMeasure)
                    }
                }
                catch(Exception: Throwable) {
                    // TODO: catch particular exceptions
                    // TODO: rethrow fatal exceptions
                }
                delay(50)
            }
        }
        finally {
            // The windows and the dump live only while a read runs; the last averageI5, peakI5 and
            // related values stay readable afterwards.
            __AverageMeasures.clear()
            __PeakMeasures.clear()
            synchronized(__MeasuresDump) {
                __MeasuresDumpSize = 0
                __MeasuresDump.clear()
            }
            time.stop()
        }

        return measurements
    }

    /**
     * Keeps raw reads as a queue that stays under MEASURE_DUMP_MAX_SIZE: at 1,048,000 bytes,
     * adding 1024 gives 1,049,024, which is at least 1,048,576, so the oldest chunk is popped.
     */
    private fun AppendDumpMeasure(buffer: ByteArray) {
        synchronized(__MeasuresDump) {
            __MeasuresDump.offer(buffer)
            __MeasuresDumpSize += buffer.size

            while(__MeasuresDumpSize >= MEASURE_DUMP_MAX_SIZE) {
                val first = __MeasuresDump.pop()
                __MeasuresDumpSize -= first.size
            }
        }
    }

    private fun AppendAverageMeasure(measure: PortMeasureCurrent) {
        __AverageMeasures.offer(Pair(System.currentTimeMillis(), measure))
        __AverageMeasures.removeIf { System.currentTimeMillis() - it.first > averageMeasureSeconds * 1000L }
        averageI5 = __AverageMeasures.map { it.second.i5 }.average()
        averageI12 = __AverageMeasures.map { it.second.i12 }.average()
    }

    /**
     * Peak is the largest windowed average, so a single spike inside a read is smoothed by the
     * averaging first.
     */
    private fun AppendPeakMeasure(measure: PortMeasureCurrent) {
        __PeakMeasures.offer(Pair(System.currentTimeMillis(), measure))
        __PeakMeasures.removeIf { System.currentTimeMillis() - it.first > peakMeasureSeconds * 1000L }
        peakI5 =  __PeakMeasures.map { it.second.i5 }.maxOrNull() ?: 0.0
        peakI12 =  __PeakMeasures.map { it.second.i12 }.maxOrNull() ?: 0.0
    }

    private fun CalculateAverage(measurements: List<PortMeasureCurrent>) : PortMeasureCurrent {
        var accumulatedI5 = 0.0
        var accumulatedI12 = 0.0;
        for (element in measurements){
            accumulatedI5 += element.i5
            accumulatedI12 += element.i12
        }
        return PortMeasureCurrent (accumulatedI12 / measurements.size, accumulatedI5 / measurements.size);
    }

    /**
     * Each sample is 4 bytes: a big-endian signed short for 5 V, then one for 12 V. Raw / 100000 /
     * 0.008 * 1000 equals raw * 1.25, so raw 800 gives 1000.0. Fewer than 4 trailing bytes are
     * ignored.
     */
    private fun ParseMeasureBuffer(rb: Int, measureBuffer: ByteArray, measurements: LinkedList<PortMeasureCurrent>, needCalibration: Boolean): Int {
        val r5 = 0.008
        val r12 = 0.008

        var measurementProcessed = 0
        var pb = 0
        while(pb + 4 <= rb) {
            // 16 bit digital data
            // 0.008 Ohm - 5v measure
            // 0.008 Ohm - 12v measure

            val byteBuffer = ByteBuffer.wrap(measureBuffer)
            val i5 = byteBuffer.getShort(pb).toDouble() / 100000.000 / r5 * 1000
            val i12 = byteBuffer.getShort(pb + 2).toDouble() / 100000.000 / r12 * 1000

            measurementProcessed++

            var line12 = i12;
            var line5 = i5;
            if (needCalibration) {
                line12 = normalizeCurrent(i12, false)
                line5 = normalizeCurrent(i5, true)
            }
            // Drops the oldest sample first, so the list holds at most MEASURE_INTERVAL + 1 = 2001
            // samples.
            if (measurements.size > MEASURE_INTERVAL)
                measurements.remove()
            measurements.add(PortMeasureCurrent(line12, line5))

            pb += 4
        }
        return measurementProcessed
    }

    private fun normalizeCurrent( value: Double, is5V: Boolean) : Double {
        val calibration = if (is5V) portCalibrationI5 else portCalibrationI12
        // A null currentGpioIndexForMeasure or a missing entry subtracts nothing.
        return value - calibration.getOrDefault(currentGpioIndexForMeasure, 0.0)
    }

    /**
     * Tries up to 5 times and stops at the first attempt that reports success.
     */
    fun CalibratePort(gpioIndex: Int) : Boolean {
        val attemptCount = 5

        for (i in 0 until attemptCount) {
            if(CalibratePortInternal(gpioIndex)) {
                AtolaLogger.Write("Port $gpioIndex successfully calibrated")
                return true
            }
        }
        AtolaLogger.WriteError("Calibration failed. Gpio index: $gpioIndex")
        return false
    }

    /**
     * Powers the port off, reads uncalibrated currents for MEASURE_INTERVAL ms, and stores their
     * averages as this port's offsets.
     */
    private fun CalibratePortInternal(gpioIndex: Int) : Boolean {
            val isMainGpioIndex = GPIOMediator.IsMainGpioIndex(gpioIndex)
            var result = true
            try {
                GPIOMediator.Instance().SetPower(gpioIndex, false)
                // Kotlin's and does not short-circuit, so SendStartMeasure is still sent when
                // selection fails.
                result = result and GPIOMediator.Instance().SelectCurrentMeasure(gpioIndex, MEASURE_INTERVAL.toInt())
                result = result and GPIOMediator.Instance().SendStartMeasure(isMainGpioIndex)
                if(!result) {
                    // An uninitialized IDE port (index 8) is treated as calibrated
                    return gpioIndex == 8 && !IdeGpioListener.IsInitialized()
                }
                val portMeasureCurrent = runBlocking {
                    ReadMeasure(isMainGpioIndex, { elapsedMs, _ -> elapsedMs >= MEASURE_INTERVAL }, needCalibration = false)
                }
                val averageI5= portMeasureCurrent.map { it.i5 }.average()
                val averageI12 = portMeasureCurrent.map { it.i12 }.average()

                // Out-of-range averages are only logged; they are still stored below.
                if(averageI12 > 5000 || averageI5 > 5000) {
                    AtolaLogger.WriteError("Bad calibration values (I5: $averageI5; I12: $averageI12). \n Gpio Index: $gpioIndex")
                }

                val averageI5Int = floor(averageI5).toInt()
                val averageI12Int = floor(averageI12).toInt()

                // An average flooring to 18438 on either line fails this attempt, so CalibratePort
                // retries.
                if (averageI5Int == 18438 || averageI12Int == 18438) {
                    return false
                }

                // A read with no samples averages to NaN, which is stored as a zero offset.
                portCalibrationI5[gpioIndex] = if (averageI5.isNaN()) 0.0 else averageI5
                portCalibrationI12[gpioIndex] = if (averageI12.isNaN()) 0.0 else averageI12
            }
            finally {
                GPIOMediator.Instance().SendStopMeasure(isMainGpioIndex)
                __IsRunning.set(false)

                currentGpioIndexForMeasure = null

                // Cleanup
                StopToken = null
            }

            return true
    }

    override fun StopMeasure() {
        StopToken?.set(true)
    }

    @DelicateCoroutinesApi
    override fun MeasurePortAsync(gpioIndex: Int, count: Int, timeout: Int): Deferred<List<PortMeasureCurrent>>? {

        // Returns null when a measurement is already running; the slot is released in
        // MeasurePort's finally block.
        return if (__IsRunning.compareAndSet(false, true)) {
            GlobalScope.async {
                MakeSetupForNewMeasure()
                MeasurePort(timeout, count, gpioIndex)
            }
        } else {
            null
        }
    }

    override fun IsMeasureEnabled(gpioIndex: Int): Boolean =
        (currentGpioIndexForMeasure == gpioIndex)

    /**
     * Gives a new stop token and zeroes the live, average and peak values, the windows and the
     * dump before a run starts.
     */
    internal fun MakeSetupForNewMeasure() {
        StopToken = AtomicBoolean(false)

        currentI12 = 0.0
        currentI5 = 0.0
        averageI5 = 0.0
        averageI12 = 0.0
        peakI5 = 0.0
        peakI12 = 0.0

        __AverageMeasures.clear()
        __PeakMeasures.clear()

        synchronized(__MeasuresDump) {
            __MeasuresDumpSize = 0
            __MeasuresDump.clear()
        }

    }

    override fun GetCalibrationData(is5V: Boolean, gpioIndex: Int): Double {
        val result = when (is5V) {
            true -> portCalibrationI5[gpioIndex]
            false -> portCalibrationI12[gpioIndex]
        }
        return result ?: 0.0
    }

    /**
     * Joins the dump chunks oldest first into one array sized by the tracked total, or returns an
     * empty array when nothing is held; clear() only resets the buffer position before array()
     * returns the backing bytes.
     */
    override fun GetMeasuresDump(): ByteArray {
        synchronized(__MeasuresDump) {
            if (__MeasuresDumpSize <= 0) {
                return ByteArray(0)
            }

            val dump = ByteBuffer.allocate(__MeasuresDumpSize)

            for (buffer in __MeasuresDump) {
                dump.put(buffer)
            }

            dump.clear()
            return dump.array()
        }
    }
}
