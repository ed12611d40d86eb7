/*
 * Runs a fixed sequence of fan-port loads on an OctoBoard and checks the fan
 * overcurrent-protection flag after each step. Load C must leave protection inactive, SC must
 * trigger it, and a final B load must leave it inactive. Each step's flag is logged through the
 * interactor, and the waits come from its settings or are fixed. The check succeeds only if all
 * three expectations hold.
 */
package ralmeLor.checks

import Common.Helper
import ralmeLor.GetString
import ralmeLor.octopus.OctoBoard
import ralmeLor.octopus.OctoCommand
import ralmeLor.octopus.OctoCurrent
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor

internal class OctopusFanCheck(val __Interactor: ICheckInteractor, val __Octopus: OctoBoard) {
    fun PerformCheck(): CheckResult {
        val sleepAndLog = {ms: Int ->
            __Interactor.LogInfo("FanPortLoadCheckSleep", ms)
            Helper.ThreadSleep(ms.toLong())
        }

        var result = true
        __Octopus.Clear()

        LoadAndLog(OctoCurrent.B)
        sleepAndLog(100)

        LoadAndLog(OctoCurrent.C)
        sleepAndLog(__Interactor.settings.fanLoadCTime)
        // This assignment replaces the initial true, so the C step alone sets the starting result.
        result = LoadAndCheckExpected(OctoCurrent.C, false)
        sleepAndLog(__Interactor.settings.fanWaitAfterC)
        Clear();
        var ms = 0;
        LoadAndLog(OctoCurrent.SC)
        // poll until fan overcurrent protection triggers, for at most about one second
        while (ms <= 1000) {
            Helper.ThreadSleep(10)
            ms += 10
            // Each iteration sends the SC command again and reads its reply. If protection never
            // triggers, the loop exits with ms at 1010.
            if (__Octopus.Exec(ToCmd(OctoCurrent.SC)).reply.isFanOvercurrentProtection) {
                break;
            }
        }
        __Interactor.LogInfo("FanPortLoadCheckSleep", ms)
        // The check is called before `&& result`, so it runs and logs even when an earlier step
        // failed.
        result = LoadAndCheckExpected(OctoCurrent.SC, true) && result
        Clear()

        sleepAndLog(3000)

        LoadAndLog(OctoCurrent.B)
        sleepAndLog(3000)
        result = LoadAndCheckExpected(OctoCurrent.B, false) && result
        Clear()
        return if(result)CheckResult.Success else CheckResult.Error
    }

    /**
     * Only B, C and SC map to a fan current command; any other value throws
     * IllegalArgumentException.
     */
    private fun ToCmd(loadType: OctoCurrent) : OctoCommand {
        return when(loadType) {
            OctoCurrent.B,
            OctoCurrent.C,
            OctoCurrent.SC -> OctoCommand.Current(loadType).Fan()
            else-> throw IllegalArgumentException(loadType.toString())
        }
    }

    private fun LoadAndLog(loadType: OctoCurrent) {
        val result = __Octopus.Exec(ToCmd(loadType))
        val isFanOvercurrentProtection = GetString(if(result.reply.isFanOvercurrentProtection) "Active" else "Inactive")
        __Interactor.LogInfo("FanPortLoadCheck", loadType, isFanOvercurrentProtection)
    }

    private fun Clear() {
        __Octopus.Exec(OctoCommand.ClearState)
        __Interactor.LogInfo("OctopusClearState")

    }

    /**
     * Sends the load again and compares the reply flag with the expectation, logging at error
     * level on a mismatch.
     */
    private fun LoadAndCheckExpected(loadType: OctoCurrent, isOvercurrentExpected: Boolean): Boolean {
        val result = __Octopus.Exec(ToCmd(loadType))
        val isMatch = result.reply.isFanOvercurrentProtection == isOvercurrentExpected;
        val actual = GetString(if(result.reply.isFanOvercurrentProtection) "Active" else "Inactive")
        val expected = GetString(if(isOvercurrentExpected) "Active" else "Inactive")
        if(isMatch) {
            __Interactor.LogInfo("FanPortLoadCheckExpected", loadType, actual, expected, GetString("FanPortLoadCheckStepOk"))
        }
        else{
            __Interactor.LogError("FanPortLoadCheckExpected", loadType, actual, expected, GetString("FanPortLoadCheckStepFailed"))
        }
        return isMatch
    }
}
