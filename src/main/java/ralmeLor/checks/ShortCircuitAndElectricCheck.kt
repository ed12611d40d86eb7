/*
 * Runs a hardware short-circuit and current test on disk power ports, either SATA1 to SATA6 plus
 * IDE or only the IDE port, and logs each step into a sub-log for that port. For each port it
 * resets the skip flags and powers every port off. On the 5 V and then the 12 V rail it places a
 * short, waits for the port's power-fault signal, then removes the short and waits for the signal
 * to clear. It then checks that the rail reads near zero current, reaches preset load currents,
 * and returns to zero. Each physical step is done by the octopus device when interactor.octopus is
 * set, or otherwise by the operator through SCAndElectricModel dialogs and WaitForResume. Skip and
 * stop flags are polled between steps, and parent rows of ports that fail the short-circuit test
 * or are skipped are appended to the file-level subLogWithError list.
 */
package ralmeLor.checks

import Common.Helper.ThreadSleep
import com.google.common.base.Stopwatch
import common.decimalDigits
import coroutines.IOContext
import gpio.measure.PortMeasureCurrent
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ralmeLor.GetString
import ralmeLor.PowerRail
import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.common.NameId
import ralmeLor.octopus.OctoCommand
import ralmeLor.octopus.OctoCurrent
import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType
import ralmeLor.progress.log.SubLogContainer
import ralmeLor.settings.CurrentMeasureSettings

/**
 * Pause in milliseconds after a power change or a placed short, before the power-fault state is
 * read.
 */
private const val SC_WAITING_TIME = 200L
/**
 * Top-level list, so it keeps its contents across calls of ShortCircuitAndMeasuredCheck; this file
 * only appends to it, from the skip helpers and from the short-circuit error branch.
 */
private val subLogWithError: MutableList<LogRow> = mutableListOf()
/**
 * The getter builds a new list on every access; the same seven ports are used for ALL_PORTS mode,
 * for powering the whole line off and for scanning stray faults.
 */
private val portsGroup: List<NameId.PortId>
    get() = listOf(
        NameId.PortId.SATA1,
        NameId.PortId.SATA2,
        NameId.PortId.SATA3,
        NameId.PortId.SATA4,
        NameId.PortId.SATA5,
        NameId.PortId.SATA6,
        NameId.PortId.IDE
    )

/**
 * Port errors from the short-circuit test set result per port, while current-test errors go into
 * checkMeasuredResult. That value is declared outside the loop, so once one port fails it stays
 * Error, and the PASSED row is not logged for any later port.
 */
suspend fun ShortCircuitAndMeasuredCheck(
    interactor: CheckInteractor,
    type: ShortCircuitAndMeasuredCheckType
): CheckResult {
    // Monitoring stays off for the whole check; the finally block turns it back on on every exit,
    // including early returns and exceptions.
    interactor.GPIOMediator.SwitchPowerFaultMonitoring(false)
    try {
        val scAndElectricModel = interactor.SCAndElectricModel
        var result = CheckResult.Success
        var checkMeasuredResult = CheckResult.Success

        // A skip of one port logs and marks Stopped only when the whole check is not skipped;
        // otherwise it returns false so checkSkipped handles it and the loop breaks instead of
        // moving to the next port.
        fun portSkipped(
            subLog: SubLogContainer,
            port: NameId.PortId,
            parentRowWithSubItems: LogRow
        ): Boolean {
            if (IsSkippedPort(interactor)
                && !IsSkippedCheck(interactor)
            ) {
                AddSkippedPortToLog(subLog, port, parentRowWithSubItems)
                result = CheckResult.Stopped
                return true
            }
            return false
        }

        fun checkSkipped(
            subLog: SubLogContainer,
            parentRowWithSubItems: LogRow
        ): Boolean {
            if (IsSkippedCheck(interactor)) {
                AddSkippedCheckToLog(interactor, subLog, parentRowWithSubItems)
                result = CheckResult.Stopped
                return true
            }
            return false
        }

        // In ONLY_EXTPATA mode the IDE port is tested alone, and its log row uses the
        // ExtPATASCAndEC string instead of the port name.
        val ports = when (type) {
            ShortCircuitAndMeasuredCheckType.ALL_PORTS -> portsGroup
            ShortCircuitAndMeasuredCheckType.ONLY_EXTPATA -> listOf(NameId.PortId.IDE)
        }
        for (port in ports) {
            var portResult = CheckResult.Success
            val logParentRow = if (type == ShortCircuitAndMeasuredCheckType.ALL_PORTS) interactor.AddLogRowWithSubItems(
                "PortCheckTitle",
                port.ToStringUI()
            ) else interactor.AddLogRowWithSubItems("PortCheckTitle", GetString("ExtPATASCAndEC"))
            val subLog = logParentRow.subLogContainer
            interactor.ShowDialog(DialogType.ScAndElectric, specificData = logParentRow)
            interactor.SCAndElectricModel.portName = port.ToStringUI()
            // Takes the last row in the log container, which comes after the AddLogRowWithSubItems
            // call above; this row is what the skip and error paths record in subLogWithError.
            val parentRowWithSubItems = interactor.LogContainer.GetRow(interactor.LogContainer.rowCount - 1)
            // Clears the port and short-circuit skip flags and powers every port off before this
            // port starts.
            SetDefaultSettingOnPort(interactor, subLog, scAndElectricModel, port)

            subLog.AddRow(LogRow("SHORT CIRCUIT TEST", LogType.Info))
            // A false result also covers a stop or a short-circuit skip, so skipping the
            // short-circuit test with IsSkippedSC marks the port as Error.
            if (!CheckShortCircuit(interactor, subLog, port, PowerRail.V5, scAndElectricModel)) portResult =
                CheckResult.Error
            if (portSkipped(subLog, port, parentRowWithSubItems)) continue
            if (checkSkipped(subLog, parentRowWithSubItems)) break

            // The 12 V short-circuit test runs only if the 5 V one passed.
            if (portResult == CheckResult.Success &&
                !CheckShortCircuit(interactor, subLog, port, PowerRail.V12, scAndElectricModel)
            ) portResult = CheckResult.Error

            if (portResult == CheckResult.Success) {
                subLog.AddRow(LogRow("SHORT CIRCUIT TEST PASSED", LogType.Info))
                // Waits for the operator to resume before the current test.
                scAndElectricModel.WaitForResume(interactor)
            } else subLog.AddRow(LogRow("SHORT CIRCUIT TEST FAILED", LogType.Info))

            if (portSkipped(subLog, port, parentRowWithSubItems)) continue
            if (checkSkipped(subLog, parentRowWithSubItems)) break
            if (interactor.IsStopped)
                return CheckResult.Stopped

            // The current test runs even when the short-circuit test failed, and the 12 V
            // measurement runs whatever the 5 V measurement returned.
            subLog.AddRow(LogRow("DISK CURRENT TEST", LogType.Info))
            if (!CheckMeasured(interactor, subLog, port, PowerRail.V5, scAndElectricModel)) checkMeasuredResult =
                CheckResult.Error
            if (portSkipped(subLog, port, parentRowWithSubItems)) continue
            if (checkSkipped(subLog, parentRowWithSubItems)) break
            if (!CheckMeasured(interactor, subLog, port, PowerRail.V12, scAndElectricModel)) checkMeasuredResult =
                CheckResult.Error
            if (checkMeasuredResult == CheckResult.Success) subLog.AddRow(
                LogRow(
                    "DISK CURRENT TEST PASSED",
                    LogType.Success
                )
            )

            if (portSkipped(subLog, port, parentRowWithSubItems)) continue
            if (checkSkipped(subLog, parentRowWithSubItems)) break
            // Reached only when the port was not skipped, so a skipped port's sub-log is completed
            // by AddSkippedPortToLog instead.
            subLog.Complete()

            // Only short-circuit failures put the port's row into subLogWithError; current
            // failures affect just the overall result.
            if (portResult == CheckResult.Error) {
                subLogWithError.add(parentRowWithSubItems)
                result = CheckResult.Error
            }
            // Powers off only the tested port; the whole line is powered off once after the loop.
            SetPower(port, false, interactor, subLog)
        }

        // Runs after a normal finish and after a break, but not after the early Stopped return.
        RemovePowerFromPortLine(interactor, portsGroup)
        // Whichever of Error or Stopped the loop set last stands, except that any current-test
        // failure forces Error. For example, an Error on SATA1 followed by a skip on SATA3 ends as
        // Stopped unless a current test failed.
        if (checkMeasuredResult == CheckResult.Error) result = checkMeasuredResult

        // With errors, the run blocks on a dialog until it is answered: CloseSubLog with the
        // octopus, or SubLogInfo with CheckLogRow after a 1.5 s pause without it. A stop during
        // the dialog turns the result into Stopped.
        if (result == CheckResult.Error) {
            return if (interactor.octopus != null) {
                val dialog = interactor.ShowDialog(DialogType.CloseSubLog)
                dialog.WaitAnswer()
                if (interactor.IsStopped) CheckResult.Stopped else result
            } else {
                interactor.AddLogRow(LogRow("Wait dialog with errors", LogType.Info))
                ThreadSleep(1500)
                val dialog = interactor.ShowDialog(DialogType.SubLogInfo, specificData = interactor.CheckLogRow)
                dialog.WaitAnswer()
                if (interactor.IsStopped) CheckResult.Stopped else result
            }

        }

        return result
    } finally {
        interactor.GPIOMediator.SwitchPowerFaultMonitoring(true)
    }
}

/**
 * Inside power.apply, this is the requested state. The loop polls GetPower every 50 ms for up to 3
 * s, which is roughly 60 polls. A state that is never confirmed is not returned as a failure; it
 * only appears as an Error row, and only when showPower is set.
 */
private fun SetPower(port: NameId.PortId, power: Boolean, interactor: ICheckInteractor, subLog: SubLogContainer) {
    val needLogPower = interactor.settings.showPower
    power.apply {
        val powerStr = if (this) "power enabling" else "power disabling"
        if (needLogPower)
            subLog.AddRow(
                LogRow(
                    "Try set power state to %s".format(powerStr),
                    LogType.Info
                )
            )
        interactor.GPIOMediator.SetPower(port, this)
        var timeoutWatch = Stopwatch.createStarted()
        val timeoutOfPower = 3L
        while (timeoutWatch.elapsed(TimeUnit.SECONDS) < timeoutOfPower) {
            ThreadSleep(50)
            val currentPower = interactor.GPIOMediator.GetPower(port)
            if (currentPower == this) break
        }
        timeoutWatch.stop()
        if (needLogPower) {
            val currentPower = interactor.GPIOMediator.GetPower(port)
            val currentPowerStr = if (currentPower) "power enable" else "power disable"
            val logType = if (currentPower != this) LogType.Error else LogType.Info
            subLog.AddRow(
                LogRow(
                    "Power state to %s".format(currentPowerStr),
                    logType
                )
            )
        }


    }
}

/**
 * Logs the skip as an Error row, closes the sub-log, records the parent row and pauses 1.5 s
 * before the caller moves on.
 */
private fun AddSkippedPortToLog(subLog: SubLogContainer, port: NameId.PortId, parentRowWithSubItems: LogRow) {
    subLog.AddRow(LogRow("Skip check on port " + port.ToStringUI(), LogType.Error))
    subLog.Complete()
    subLogWithError.add(parentRowWithSubItems)
    ThreadSleep(1500)
}

/**
 * Records the stopped check in the main log and the port's sub-log, closes the sub-log and records
 * the parent row.
 */
private fun AddSkippedCheckToLog(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    parentRowWithSubItems: LogRow
) {
    interactor.LogInfo("StopCheck", "Short circuit and electric check")
    subLog.AddRow(LogRow("Stop check short circuit and current measure", LogType.Info))
    subLog.Complete()
    subLogWithError.add(parentRowWithSubItems)
}

/**
 * The || chain short-circuits, so IsSkippedSC, which writes a log row, is evaluated only when no
 * stop or other skip is set.
 */
private fun IsCheckStoppedOrSkipped(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail
) =
    interactor.IsStopped || IsSkippedPort(interactor) || IsSkippedCheck(interactor) || IsSkippedSC(
        interactor,
        subLog,
        port,
        rail
    )

/**
 * The short is removed only if it was placed; a false result means a fault, a stop or a skip,
 * without telling which.
 */
private fun CheckShortCircuit(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {

    if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail)) return false

    if (MakeSC(interactor, subLog, port, rail, scAndElectricModel)) {
        return RemoveSC(interactor, subLog, port, rail, scAndElectricModel)
    } else {
        return false
    }

}

/**
 * Leaves the port powered on at every exit; the caller powers it off afterwards. Each stage must
 * pass before the next starts: zero current, then engaged load, then disengaged load back to zero.
 */
private fun CheckMeasured(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    interactor.GPIOMediator.SetPower(port, true)
    if (WaitForZeroCurrent(interactor, subLog, port, rail) == false) return false
    if (IsSkippedPort(interactor)
        || IsSkippedCheck(interactor)
    ) return false
    if (EngageCurrentThenMeasure(
            interactor,
            subLog,
            port,
            rail,
            scAndElectricModel
        ) == false
    ) return false
    if (IsSkippedPort(interactor)
        || IsSkippedCheck(interactor)
    ) return false
    if (DisengageCurrentThenMesasure(
            interactor,
            subLog,
            port,
            rail,
            scAndElectricModel
        ) == false
    ) return false
    return true
}

/**
 * Zero current means an average between -5 and 5 mA. runBlocking blocks the calling thread until
 * WaitMeasure returns, and a skip returns a current of 0.0.
 */
private fun WaitForZeroCurrent(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail
): Boolean {
    subLog.AddRow(LogRow("Waiting for " + rail + "V zero current", LogType.Info))
    val result = runBlocking(IOContext) {
        WaitMeasure(interactor, subLog, port, rail, -5, 5)
    }
    subLog.AddRow(LogRow(rail.toString() + "V rail zero current is " + result.second.decimalDigits(1) + " mA", LogType.Info))
    return result.first
}

/**
 * Uses the preset min and max from CurrentMeasureSettings as the accepted band.
 */
private fun WaitForSpecifiedCurrent(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    current: CurrentMeasureSettings,
    rail: PowerRail
): Boolean {
    subLog.AddRow(LogRow("Waiting for " + rail + "V test load current to match the preset", LogType.Info))
    val result = runBlocking(IOContext) {
        WaitMeasure(interactor, subLog, port, rail, current.minCurrent, current.maxCurrent)
    }
    subLog.AddRow(LogRow(rail.toString() + "V rail test load current is " + result.second.decimalDigits(1) + " mA", LogType.Info))
    return result.first
}

/**
 * With the octopus, ClearState is sent and the zero-current wait runs under its timeout; a null
 * result is treated as a timeout and logged as an error with a current of 0.0. Without it, the
 * operator is asked to disengage the load.
 */
private fun DisengageCurrentThenMesasure(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    val octopus = interactor.octopus
    return if (octopus != null) {
        subLog.AddRow(LogRow("Waiting for zero current on " + rail + "V rail", LogType.Info))
        val result = octopus.ExecWithWaitForTimeout(OctoCommand.ClearState) {
            WaitMeasure(interactor, subLog, port, rail, -5, 5)
        } ?: run {
            subLog.AddRow(LogRow("Octopus timed out. Invalid non-zero current.", LogType.Error))
            Pair(false, 0.0)
        }
        subLog.AddRow(LogRow(rail.toString() + "V rail zero current is " + result.second.decimalDigits(1) + " mA", LogType.Info))
        result.first
    } else {
        scAndElectricModel.ShowDialog("Disengage " + rail + "V test load")
        scAndElectricModel.WaitForResume(interactor)
        WaitForZeroCurrent(interactor, subLog, port, rail)
    }
}

/**
 * With the octopus, the three load levels A, B and C are applied in that order, and the first
 * level out of its preset range stops the loop and returns false. Without it, one preset per rail
 * is used after the operator engages the load, and the branch returns true once the wait ends.
 */
private fun EngageCurrentThenMeasure(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    val octopus = interactor.octopus
    return if (octopus != null) {
        for ((current, octoCurrent) in GetOctopusCurrentList(interactor, rail)) {
            val command = OctoCommand.Current(octoCurrent).Port(port).Power(rail)
            subLog.AddRow(LogRow("Waiting for " + rail + "V rail octopus test load current [" + octoCurrent + "] to match the preset", LogType.Info))
            val result = octopus.ExecWithWaitForTimeout(command) {
                WaitMeasure(interactor, subLog, port, rail, current.minCurrent, current.maxCurrent)
            } ?: run {
                subLog.AddRow(LogRow("Octopus timed out. Test load current [" + octoCurrent + "] is out of range (" + current.minCurrent + '-' + current.maxCurrent + "mA).", LogType.Error))
                Pair(false, 0.0)
            }
            subLog.AddRow(LogRow(rail.toString() + "V rail octopus test load current [" + octoCurrent + "] is " + result.second.decimalDigits(1) + " mA", LogType.Info))
            if (!result.first) return false
        }
        true
    } else {
        val current = GetCurrent(interactor, rail)
        scAndElectricModel.ShowDialog("Engage " + rail + "V test load")
        scAndElectricModel.WaitForResume(interactor)
        WaitForSpecifiedCurrent(interactor, subLog, port, current, rail)
        true
    }
}

// Repeats measuring until the average current falls within [min, max] twice in a row, or the check is skipped
private suspend fun WaitMeasure(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    min: Int,
    max: Int
): Pair<Boolean, Double> {
    // No retry limit exists here; only the port or check skip flags end the loop without a match,
    // and IsSkippedSC is not consulted. Example with min -5 and max 5: a first average of 3.2
    // passes, a confirming 6.0 fails, and the loop starts over with a new 1000 ms window.
    while (true) {
        if (IsSkippedPort(interactor)
            || IsSkippedCheck(interactor)
        ) return Pair(false, 0.0)
        // 1000 samples over 1000 ms for the first window; the confirming window uses 500 over 500
        // ms, and only its average is returned.
        val numberMeasuresPerSecond = 1000
        val timeoutMeasureInMills = 1000
        val measureCurrent = GetMeasures(interactor, port, timeoutMeasureInMills, numberMeasuresPerSecond)
        val averageForMeasure = GetAverage(measureCurrent, rail)
        subLog.AddRow(LogRow(rail.toString() + "V line current " + averageForMeasure.decimalDigits(1) + " mA", LogType.Info))
        if (averageForMeasure !in min.toDouble()..max.toDouble()) continue
        val additionalMeasureNumberPerSecond = 500
        val additionalTimeoutInMills = 500
        val newMeasureCurrent = GetMeasures(interactor, port, additionalTimeoutInMills, additionalMeasureNumberPerSecond)
        val average = GetAverage(newMeasureCurrent, rail)
        if (average in min.toDouble()..max.toDouble()) return Pair(true, average)
    }
}

/**
 * Fixed order A, B, C, each paired with its own min/max setting for the rail.
 */
private fun GetOctopusCurrentList(interactor: ICheckInteractor, rail: PowerRail): List<Pair<CurrentMeasureSettings, OctoCurrent>> {
    val settings = interactor.settings
    return when (rail) {
        PowerRail.V5 -> listOf(
            Pair(settings.octopusMC5V_A, OctoCurrent.A),
            Pair(settings.octopusMC5V_B, OctoCurrent.B),
            Pair(settings.octopusMC5V_C, OctoCurrent.C)
        )
        PowerRail.V12 -> listOf(
            Pair(settings.octopusMC12V_A, OctoCurrent.A),
            Pair(settings.octopusMC12V_B, OctoCurrent.B),
            Pair(settings.octopusMC12V_C, OctoCurrent.C)
        )
    }
}

/**
 * Single preset per rail, used for the manual load test.
 */
private fun GetCurrent(interactor: ICheckInteractor, rail: PowerRail): CurrentMeasureSettings {
    val settings = interactor.settings
    return when (rail) {
        PowerRail.V5 -> settings.MC5V
        PowerRail.V12 -> settings.MC12V
    }
}

private suspend fun GetMeasures(
    interactor: ICheckInteractor,
    portId: NameId.PortId,
    timeout: Int,
    count: Int
): List<PortMeasureCurrent> {

    // Retries every 100 ms, with no limit, while MeasurePortAsync returns null; the measurement is
    // stopped after the awaited samples arrive.
    var measure =
        interactor.GPIOMediator.currentMeter.MeasurePortAsync(portId.GPIOIndex, count, timeout)
    while (measure == null) {
        delay(100)
        measure =
            interactor.GPIOMediator.currentMeter.MeasurePortAsync(portId.GPIOIndex, count, timeout)
    }
    val result = measure!!.await()
    interactor.GPIOMediator.currentMeter.StopMeasure()
    return result
}

/**
 * A zero sum returns 0.0 before dividing, which also covers an empty sample list. Otherwise the
 * sum is divided by the sample count, so samples 4, 6 and 5 give 5.0.
 */
private fun GetAverage(list: List<PortMeasureCurrent>, rail: PowerRail): Double {
    val sum = SumMeasured(list, rail).toDouble()
    return if (sum.isNaN() || sum == 0.0) 0.0 else sum / list.size
}

/**
 * Each sample is passed through toInt and summed in an Int; if the sample type holds fractions,
 * 3.7 and 4.2 add as 3 and 4.
 */
private fun SumMeasured(measureCurrent: List<PortMeasureCurrent>, rail: PowerRail): Int {
    var sum = 0
    when (rail) {
        PowerRail.V5 -> for (measure in measureCurrent) sum += measure.i5.toInt()
        PowerRail.V12 -> for (measure in measureCurrent) sum += measure.i12.toInt()
    }
    return sum
}

/**
 * Powers the port off, lets the octopus clear its state or asks the operator to remove the short,
 * then powers on again. A fault on any other port fails at once. A fault still present on this
 * port fails at once with the octopus; without it the port is power-cycled with a 1 s off time
 * until the fault clears or the check is stopped or skipped.
 */
private fun RemoveSC(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    SetPower(port, false, interactor, subLog)
    ThreadSleep(SC_WAITING_TIME)
    subLog.AddRow(LogRow("Remove short circuit from " + rail + "V rail", LogType.Info))
    val octopus = interactor.octopus
    if (octopus != null) {
        // The return value of the timed call is not checked; a timeout shows up through the
        // GetPowerFault loop below.
        octopus.ExecWithWaitForTimeout(OctoCommand.ClearState) {
            SetPower(port, true, interactor, subLog)
            delay(SC_WAITING_TIME)
            while (interactor.GPIOMediator.GetPowerFault(port))
                delay(100)
        }
    } else {
        scAndElectricModel.ShowDialog("Remove short circuit from " + rail + "V rail")
        scAndElectricModel.WaitForResume(interactor)
        SetPower(port, true, interactor, subLog)
        ThreadSleep(SC_WAITING_TIME)
    }
    if (CheckShortCircuitOnPorts(interactor, subLog, port)) return false
    while (interactor.GPIOMediator.GetPowerFault(port)) {
        if (octopus != null) {
            subLog.AddRow(LogRow("Octopus timed out. Invalid SC state.", LogType.Error))
            return false
        } else {
            subLog.AddRow(LogRow("Current SC state: Active on current port", LogType.Error))
            SetPower(port, false, interactor, subLog)
            ThreadSleep(1000)
            if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail)) return false
            SetPower(port, true, interactor, subLog)
            ThreadSleep(SC_WAITING_TIME)
            if (CheckShortCircuitOnPorts(interactor, subLog, port)) return false
        }
    }
    subLog.AddRow(LogRow("SC signal is inactive", LogType.Info))
    return true
}

/**
 * First requires no port at all, this one included, to show a fault, then powers the port on and
 * places the short. Afterwards a fault on another port fails, and a missing fault on this port
 * fails at once with the octopus. Without it, the port is re-powered every second or so until the
 * operator's short shows up or the check is stopped or skipped.
 */
private fun MakeSC(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    subLog.AddRow(LogRow("Waiting for SC signal deactivation on " + rail + 'V', LogType.Info))
    if (CheckShortCircuitOnPorts(interactor, subLog)) return false

    subLog.AddRow(LogRow("SC signal is inactive, starting the test on " + rail + 'V', LogType.Info))
    SetPower(port, true, interactor, subLog)
    if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail)) return false

    subLog.AddRow(LogRow("Place short circuit on " + rail + "V rail", LogType.Info))
    val octopus = interactor.octopus
    if (octopus != null) {
        val command = OctoCommand.ShortCircuit().Port(port).Power(rail)
        octopus.ExecWithWaitForTimeout(command) {
            while (!interactor.GPIOMediator.GetPowerFault(port))
                delay(100)
        }
    } else {
        scAndElectricModel.ShowDialog("Place short circuit on " + rail + "V rail")
        scAndElectricModel.WaitForResume(interactor)
        ThreadSleep(SC_WAITING_TIME)
    }
    if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail)) return false
    if (CheckShortCircuitOnPorts(interactor, subLog, port)) return false

    while (!interactor.GPIOMediator.GetPowerFault(port)) {
        subLog.AddRow(LogRow("Current SC state: Inactive on current port", LogType.Error))

        if (octopus != null) {
            subLog.AddRow(LogRow("Octopus timed out. Invalid SC state.", LogType.Error))
            return false
        } else {
            ThreadSleep(1000)
            if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail)) return false
            SetPower(port, true, interactor, subLog)
            ThreadSleep(SC_WAITING_TIME)
            if (CheckShortCircuitOnPorts(interactor, subLog, port)) return false
        }
    }
    subLog.AddRow(LogRow("SC signal is active", LogType.Info))
    return true
}


/**
 * Names come from each id's toString, not ToStringUI, each followed by a space, on one Error row.
 */
private fun LogIncorrectSCStatusOnPorts(badPorts: List<NameId.PortId>, subLog: SubLogContainer) {
    val badPortsNames = StringBuffer("")
    badPorts.forEach { badPortsNames.append("$it ") }
    subLog.AddRow(LogRow("Current SC state: Active on such ports:", LogType.Error))
    subLog.AddRow(LogRow(badPortsNames.toString(), LogType.Error))
}

/**
 * Returns true when a problem exists, that is when any port in portsGroup other than excludePort
 * reports a power fault; with a null excludePort all seven ports are checked.
 */
private fun CheckShortCircuitOnPorts(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    excludePort: NameId.PortId? = null
): Boolean {
    val badPorts = portsGroup.filter { it != excludePort }.filter {
        interactor.GPIOMediator.GetPowerFault(it)
    }
    if (badPorts.isNotEmpty()) {
        LogIncorrectSCStatusOnPorts(badPorts, subLog)
        return true
    }
    return false

}

/**
 * Sends the off command to each port without polling for confirmation, unlike SetPower.
 */
private fun RemovePowerFromPortLine(interactor: ICheckInteractor, linePort: List<NameId.PortId>) {
    for (it in linePort) interactor.GPIOMediator.SetPower(it, false)
}

/**
 * IsSkippedCheck is not reset here, so a skip of the whole check stays in effect for the remaining
 * ports.
 */
private fun SetDefaultSettingOnPort(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    scAndElectricModel: SCAndElectricModel,
    port: NameId.PortId
) {
    scAndElectricModel.IsSkippedPort.set(false)
    scAndElectricModel.IsSkippedSC.set(false)
    RemovePowerFromPortLine(interactor, portsGroup)
    subLog.AddRow(LogRow("Start Check port " + port.ToStringUI(), LogType.Info))
}


private fun IsSkippedPort(interactor: ICheckInteractor): Boolean {
    return interactor.SCAndElectricModel.IsSkippedPort.get()
}

/**
 * A stop of the interactor counts as a skip of the whole check.
 */
private fun IsSkippedCheck(interactor: ICheckInteractor): Boolean {
    return interactor.SCAndElectricModel.IsSkippedCheck.get()
            || interactor.IsStopped
}

/**
 * Writes a log row on every call while the flag is set, so repeated checks during one step log
 * repeatedly.
 */
private fun IsSkippedSC(
    interactor: ICheckInteractor, subLog: SubLogContainer, port: NameId.PortId, rail: PowerRail
): Boolean {
    val skipped = interactor.SCAndElectricModel.IsSkippedSC.get()
    if (skipped) {
        subLog.AddRow(
            LogRow(
                "Skipped check short circuit on " + port + ' ' + rail.toString() + "V line",
                LogType.Info
            )
        )
    }
    return skipped
}
