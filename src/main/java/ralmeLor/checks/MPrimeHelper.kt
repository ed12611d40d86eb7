/*
 * Drives the mprime stress tool and samples processor health readings on a Linux host. RunMPrime
 * starts mprime, answers its first prompts over stdin and returns its stdout. The caller passes
 * that stream to GetMPrimeResults, which blocks until the stream ends or a halt line appears;
 * StopMPrime and KillMPrime signal every mprime process by name. GetProcessorStressParams combines
 * the temperature from `sensors`, throttle counts summed from sysfs and fan RPMs from `ipmitool
 * sensor`, and caches the result in lastProcessorStressParams.
 */
package ralmeLor.checks

import common.RunSystemCommandBlocking
import ralmeLor.clientDataModels.ProcessorStressParams
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStream

object MPrimeHelper {
    private const val MPRIME = "/home/diaguser/mprime2511/mprime"
    private const val STOP_MPRIME = "killall -SIGINT mprime"
    private const val KILL_MPRIME = "killall -KILL mprime"

    private const val MPRIME_MAIN_MENU = "Main Menu"
    private const val MPRIME_EXECUTION_HALTED = "Execution halted"
    private const val MPRIME_TORTURE_TEST_COMPLETED = "Torture Test completed"

    /**
     * Being lateinit, this throws UninitializedPropertyAccessException if read before the first
     * GetProcessorStressParams call.
     */
    lateinit var lastProcessorStressParams: ProcessorStressParams
        private set

    private fun BufferedWriter.WriteAndFlush(command: String) {
        this.write("$command\n")
        this.flush()
    }

    /**
     * Runtime.exec(String) splits the string on whitespace and starts the program directly, so no
     * shell syntax is interpreted. The Process is returned without waiting for it.
     */
    private fun RunBashCommand(command: String
    ): Process {
        return Runtime.getRuntime().exec(command)
    }

    /**
     * Unreadable or non-integer per-CPU files are dropped by mapNotNull rather than failing. For
     * example, with 4 CPUs reading 2, 0, 3 and one unreadable file, the sum is 5.
     */
    private fun GetThrottlingParam(fileName: String): Int {
        val cpuCount = Runtime.getRuntime().availableProcessors();
        val fileValues = (0..<cpuCount).mapNotNull { cpu ->
            RunSystemCommandBlocking(arrayOf("cat", "/sys/devices/system/cpu/cpu$cpu/thermal_throttle/$fileName")).Text.replace("\n", "").trim().toIntOrNull()
        };
        return fileValues.sum()
    }

    private fun GetProcessorTemperature(): Int {
        val sensorsOutput = RunSystemCommandBlocking(arrayOf("sensors")).Text
        // Only the integer part is captured, and the reading must have exactly one decimal digit:
        // "+45.0°C" gives 45. If nothing matches, the result is 0.
        val cpuTemp = Regex("Adapter: ISA adapter\\nPhysical id 0:[ ]+[+-](\\d+)\\.\\d°C").find(
            sensorsOutput
        )?.groupValues?.getOrNull(1) ?: return 0

        return cpuTemp.toIntOrNull() ?: 0
    }

    fun GetProcessorCriticalTemperature(): Int {
        val sensorsOutput = RunSystemCommandBlocking(arrayOf("sensors")).Text
        // Captures the integer part of the crit value: "crit = +100.0°C" gives 100. If nothing
        // matches, the result is 0.
        val cpuCritTemp = Regex("Physical id 0:[ ]+[+-]\\d+\\.\\d+°C[ ]+\\(high = [+-]\\d+\\.\\d+°C, crit = [+-](\\d+).\\d+°C\\)").find(
            sensorsOutput
        )?.groupValues?.getOrNull(1) ?: return 0

        return cpuCritTemp.toIntOrNull() ?: 0
    }

    fun RunMPrime(): InputStream {
        val process = RunBashCommand(MPRIME)
        val bashReader: BufferedReader = process.inputStream.bufferedReader()
        val bashWriter: BufferedWriter = process.outputStream.bufferedWriter()

        // The first output line decides which prompt mprime is showing, so it picks which answer
        // is sent first.
        val mprimeMsg = bashReader.readLine()

        if (mprimeMsg.contains(MPRIME_MAIN_MENU)) {
            bashWriter.WriteAndFlush("15") // choose custom
        }
        else {
            bashWriter.WriteAndFlush("n") //dont start at this moment
        }

        val coreCount = Runtime.getRuntime().availableProcessors()

        bashWriter.WriteAndFlush(coreCount.toString()) // number of cores

        bashWriter.WriteAndFlush("3") // huge data
        bashWriter.WriteAndFlush("y") // FFT best on small data

        // bashReader has already wrapped this same stream, so the caller continues reading from
        // stdout after that first line.
        return process.inputStream
    }

    fun GetMPrimeResults(mprimeInput: InputStream): List<String> {
        val reader = mprimeInput.bufferedReader()
        val mprimeResults: MutableList<String> = mutableListOf()
        // Only lines containing "Torture Test completed" are kept, trimmed after the first "] ":
        // "[x] Torture Test completed" becomes "Torture Test completed". The loop ends at a halt
        // line or end of stream.
        while(true) {
            val logLine = reader.readLine() ?: break

            if(logLine.contains(MPRIME_EXECUTION_HALTED)) { break }
            if(logLine.contains(MPRIME_TORTURE_TEST_COMPLETED)) {
                mprimeResults.add(logLine.substringAfter("] "))
            }
        }
        return mprimeResults
    }

    /**
     * Sends SIGINT through killall, which targets every process named mprime.
     */
    fun StopMPrime(): Process {
        return RunBashCommand(STOP_MPRIME)
    }

    /**
     * Sends SIGKILL, which cannot be caught, to every process named mprime.
     */
    fun KillMPrime(): Process {
        return RunBashCommand(KILL_MPRIME)
    }

    fun GetProcessorStressParams(): ProcessorStressParams {
        val fanSpeeds = getFanSpeeds()

        val processorTemperature = GetProcessorTemperature()
        val packageThrottling = GetThrottlingParam("package_throttle_count")
        val coreThrottling = GetThrottlingParam("core_throttle_count")

        val fan1Speed = fanSpeeds["FAN1"] ?: 0
        val fan2Speed = fanSpeeds["FAN2"] ?: 0

        lastProcessorStressParams = ProcessorStressParams(processorTemperature, packageThrottling, coreThrottling, fan1Speed, fan2Speed);

        return lastProcessorStressParams
    }

    private fun getFanSpeeds(): Map<String, Int> {
        val fanStatOutput = RunSystemCommandBlocking(arrayOf("ipmitool", "sensor")).Text

        val fanSpeeds = mutableMapOf<String, Int>()
        for (line in fanStatOutput.lines()) {
            if (!line.contains("FAN")) continue;
            val trimmedline = line.replace("|", "")

            // A line containing FAN with no matching fan name ends the whole scan, so any later
            // lines go unread.
            val result = Regex("""\bFAN[0-9A-Za-z](?:\b|$)""").find(trimmedline) ?: break
            val fanName = result.value

            // Example: "FAN1 | 5400.000 | RPM | ok" becomes "FAN1  5400.000  RPM  ok". Cutting it
            // before "RPM", then before ".", then after "FAN1" and trimming leaves 5400.
            val fanSpeedStr = trimmedline.substringBefore("RPM").substringBefore(".").substringAfter(fanName).trim()
            val fanSpeed = fanSpeedStr.toIntOrNull()
            if (fanSpeed != null) {
                fanSpeeds[fanName] = fanSpeed;
            }
        }
        return fanSpeeds;
    }
}
