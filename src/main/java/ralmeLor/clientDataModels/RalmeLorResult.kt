/*
 * Bundles the results of each check with their log and exposes one combined result.
 */
package ralmeLor.clientDataModels

import ralmeLor.progress.CheckResult
import ralmeLor.progress.CheckType
import ralmeLor.progress.log.LogContainer

data class RalmeLorResult (private val checkResults: Map<CheckType, CheckResult>, val logs: LogContainer) {

    /**
     * Joined once, at construction, from every check result value.
     */
    val FinalResult = CheckResult.Join(checkResults.values)

}
