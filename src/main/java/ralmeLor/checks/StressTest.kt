/*
 * Runs a processor stress check. It reads idle case-fan speeds, starts the load program through
 * MPrimeHelper, and watches throttling and temperature for the configured minutes while an
 * operator dialog is open. It then stops the program, checks its result strings and compares the
 * last fan speeds with the under-load range. Throttle counters are measured against the file-level
 * StartProcessorParam, which StressTest refreshes before any monitoring. The finally block kills
 * the program on every exit from the try, including exceptions and the early Stopped return.
 */
package ralmeLor.checks

import Common.Helper
import com.google.common.base.Stopwatch
import common.ElapsedMS
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

private const val MILLIS_IN_MINUTE = 60_000

/**
 * Each result string is judged by substring match against this text; a string lacking it is logged
 * as an error and sets problemsDetected.
 */
private const val MPRIME_SUCCESS_IDENTIFIER = "0 errors, 0 warnings"

/**
 * The initializer runs when the file loads, and StressTest overwrites it at start, so increases
 * are measured from the current run.
 */
private var StartProcessorParam = MPrimeHelper.GetProcessorStressParams()

/**
 * Logs one error when either throttle counter rose above the baseline or the temperature exceeds
 * the critical setting; a counter equal to the baseline does not trigger it.
 */
private fun LogThrotlingInfo(interactor: ICheckInteractor)
{
    val pars = MPrimeHelper.GetProcessorStressParams()

    if ((pars.throttlePackageCount - StartProcessorParam.throttlePackageCount > 0)||
        (pars.throttleCoreCount - StartProcessorParam.throttleCoreCount > 0)||
        (pars.temperature > interactor.settings.criticalProcessorTemperature))
    {
        interactor.LogError("StressTest.ThrottleAndTemperature", pars.temperature, pars.throttlePackageCount / 8, pars.throttleCoreCount)
    }
}

/**
 * Sleeps in 10 ms steps until the operator stops or the condition turns false. It logs once up
 * front, then about every 10 s, so a 5-minute condition gives roughly 30 further checks.
 */
private inline fun LogThrottlingWhile(interactor: ICheckInteractor, condition: ()-> Boolean)
{
    val logTimer = Stopwatch.createStarted()
    LogThrotlingInfo(interactor)
    while (!interactor.IsStopped && condition()) {
        Helper.ThreadSleep(10)
        if(logTimer.ElapsedMS()> 10_000) {
            LogThrotlingInfo(interactor)
            // Reset also stops the stopwatch, so it is started again to time the next 10 s window.
            logTimer.reset()
            logTimer.start()
        }
    }
}

suspend fun StressTest(interactor: ICheckInteractor) : CheckResult {

    var caseFansWarning = false
    var problemsDetected = false

    try {
        StartProcessorParam = MPrimeHelper.GetProcessorStressParams()

        // Both fans get up to 5 s, logged as 5 after dividing by 1000, to report a nonzero speed.
        val possibleFirstResponseDelay = 5_000L

        interactor.LogInfo("FetchingCaseFans", possibleFirstResponseDelay / 1000)

        val idleFanResult = runBlocking {
            try {
                // Poll until both case fans report a speed or the timeout elapses
                withTimeout(possibleFirstResponseDelay) {
                    while ((MPrimeHelper.lastProcessorStressParams.fan1Speed == 0) || (MPrimeHelper.lastProcessorStressParams.fan2Speed == 0)) {
                        delay(500)
                        MPrimeHelper.GetProcessorStressParams()
                    }
                }
            } catch (withTimeoutException: TimeoutCancellationException) {
                // Both fans missing sets caseFansWarning, which later skips every fan range check;
                // a single missing fan is only logged, and its zero speed still goes to the range
                // check.
                if ((MPrimeHelper.lastProcessorStressParams.fan1Speed == 0) && (MPrimeHelper.lastProcessorStressParams.fan2Speed == 0)) {
                    interactor.LogError("CaseFansNotFound")
                    caseFansWarning = true
                } else {
                    if (MPrimeHelper.lastProcessorStressParams.fan1Speed == 0)
                        interactor.LogError("CaseFanNotFound", "1")
                    if (MPrimeHelper.lastProcessorStressParams.fan2Speed == 0)
                        interactor.LogError("CaseFanNotFound", "2")
                }
            }

            // With both fans at zero, the idle check passes instead of comparing zero speeds with
            // the range.
            if ((MPrimeHelper.lastProcessorStressParams.fan1Speed == 0) && (MPrimeHelper.lastProcessorStressParams.fan2Speed == 0))
                CheckResult.Success
            else
                CheckFanSpeedRange(
                    interactor,
                    interactor.settings.idleCaseFanRPMMin, interactor.settings.idleCaseFanRPMMax, MPrimeHelper.lastProcessorStressParams.fan1Speed, MPrimeHelper.lastProcessorStressParams.fan2Speed, "Idle"
                )
        }

        interactor.LogInfo("StaringMPrime", interactor.settings.stressTestDuration)
        val mprimeInput = MPrimeHelper.RunMPrime()

        interactor.LogInfo("ObserveCPUCooling")

        val dialog = interactor.ShowDialog(DialogType.CpuStressTest, specificData = interactor.settings.criticalProcessorTemperature)

        val stopwatch = Stopwatch.createStarted()
        // The setting is in minutes; for example, 10 becomes 600000 ms.
        val durationMs = interactor.settings.stressTestDuration * MILLIS_IN_MINUTE

        LogThrottlingWhile(interactor){ stopwatch.ElapsedMS() < durationMs }

        // An operator stop during the wait counts as a problem; otherwise a Yes answer in the
        // dialog marks problems as seen.
        if (interactor.IsStopped) {
            interactor.LogError("MPrimeStoppedByOperator")
            problemsDetected = true
        } else {

            interactor.SetCheckTimeOver(true)

            if (!interactor.IsStopped) {
                if (dialog.WaitAnswer().clickedButton == DialogButton.Yes) {
                    interactor.LogError("OperatorDetectedProblems")
                    problemsDetected = true
                } else {
                    interactor.LogSuccessRow("OperatorDidNotDetectProblems")
                }
            } else {
                return CheckResult.Stopped
            }
        }

        // The program is stopped before its results are read; finally still kills it afterwards.
        MPrimeHelper.StopMPrime()

        stopwatch.stop()
        val elapsedMinutes = stopwatch.elapsed(TimeUnit.MINUTES)
        val elapsedSeconds = stopwatch.elapsed(TimeUnit.SECONDS)

        // Splits elapsed time into whole minutes and leftover seconds; for example, 125 s logs 2
        // and 5.
        interactor.LogInfo("MPrimeRunningTime", elapsedMinutes, elapsedSeconds - elapsedMinutes * 60)

        MPrimeHelper.GetMPrimeResults(mprimeInput).withIndex().forEach {
            val resultStr = it.value

            if (resultStr.contains(MPRIME_SUCCESS_IDENTIFIER)) {
                interactor.LogInfo("MPrimeResultString", it.index + 1, resultStr)
            } else {
                interactor.LogError("MPrimeResultString", it.index + 1, resultStr)
                problemsDetected = true
            }
        }

        // The last sampled parameters are used here, not a fresh read, for both the final log and
        // the under-load fan check.
        val processorPars = MPrimeHelper.lastProcessorStressParams
        interactor.LogInfo("StressTest.ThrottleAndTemperature", processorPars.temperature, processorPars.throttlePackageCount / 8, processorPars.throttleCoreCount)

        val underLoadFanResult = if (caseFansWarning) CheckResult.Success
        else
            CheckFanSpeedRange(
                interactor,
                interactor.settings.underLoadCaseFanRPMMin,
                interactor.settings.underLoadCaseFanRPMMax,
                processorPars.fan1Speed,
                processorPars.fan2Speed,
                "Under load"
            )

        // When the case fans were not found, the fan results are replaced by Success and
        // problemsDetected supplies the other half of the join.
        val fansResult = if (caseFansWarning) CheckResult.Success else
            CheckResult.Join(idleFanResult, underLoadFanResult)

        return CheckResult.Join(fansResult, if (problemsDetected) CheckResult.Error else CheckResult.Success)
    } finally {
        MPrimeHelper.KillMPrime()
    }
}

/**
 * Both fans must lie within min..max inclusive; for example, min 800 and max 1500 with speeds 900
 * and 1600 logs an error and returns Error.
 */
private fun CheckFanSpeedRange(interactor: ICheckInteractor, min: Int, max: Int, fan1Speed: Int, fan2Speed: Int, fanName: String) : CheckResult {
    return if ((min <= fan1Speed) && (fan1Speed <= max) && (min <= fan2Speed) && (fan2Speed <= max)) {
        interactor.LogSuccessRow("FanSpeedRangeSuccess", fanName, fan1Speed, fan2Speed)
        CheckResult.Success
    } else {
        interactor.LogError("FanSpeedRangeError", fanName, fan1Speed, fan2Speed, min, max)
        CheckResult.Error
    }
}
