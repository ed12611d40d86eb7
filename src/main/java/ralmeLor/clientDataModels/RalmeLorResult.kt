package ralmeLor.clientDataModels

import ralmeLor.progress.CheckResult
import ralmeLor.progress.CheckType
import ralmeLor.progress.log.LogContainer

data class RalmeLorResult (private val AllResults: Map<CheckType, CheckResult>, val Log: LogContainer) {

    /**
     * Computed once at construction by joining every check result.
     */
    val FinalResult = CheckResult.Join(AllResults.values)

}
