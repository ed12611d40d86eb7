/*
 * Holds a check result and a flag; it counts as failed only when the result is Error and the speed
 * check ran.
 */
package ralmeLor.checks

import ralmeLor.progress.CheckResult

internal data class SpeedCheckResult(val Result: CheckResult, val IsSpeedCheckPerformed: Boolean) {

    fun HasSpeedCheckFailed() : Boolean {
        return Result == CheckResult.Error && IsSpeedCheckPerformed
    }
}
