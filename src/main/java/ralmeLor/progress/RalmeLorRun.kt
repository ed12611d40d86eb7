/*
 * Runs each selected check in order, logs each under its own row, and returns a per-check result
 * map with the shared log container. Flags in the context coordinate stopping: a diagnose-wide
 * stop skips the remaining checks, and a per-check stop overrides the result of the running check.
 * The running flag covers the whole call and is cleared in the finally block.
 */
package ralmeLor.progress

import Common.AtolaLogger
import kotlinx.coroutines.delay
import ralmeLor.GetString
import ralmeLor.clientDataModels.RalmeLorResult
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType

internal suspend fun RalmeLorContext.runRalmeLor(
    ralmeLorInteractor: RalmeLorContext
): RalmeLorResult {
    __IsRunning.set(true)

    __IsDiagnoseStopped.set(false)

    try {
        val handledChecks = LinkedHashSet<CheckType>()
        val checksResult = mutableMapOf<CheckType, CheckResult>()

        try {
            settings
                .selectedChecks
                .forEachIndexed { checkIndex, checkType ->
                    if (__IsDiagnoseStopped.get()) {
                        // Skipped checks are not added to handledChecks. With three selected
                        // checks and a stop after the first, handledChecks holds one entry, so no
                        // summary row is logged.
                        checksResult[checkType] = CheckResult.Stopped
                        return@forEachIndexed
                    }

                    // These flags are reset before each check so that a stop or timeout from the
                    // previous check does not carry over.
                    __IsCurrentCheckStopped.set(false)
                    __IsCurrentCheckTimeOver.set(false)

                    SetTitle(checkIndex)

                    val checkLogRow = AddLogRowWithSubItems(checkType.userStringKey)

                    val checkResultInternal = try {
                        val checkInteractor = CheckInteractor(
                            checkLogRow,
                            ralmeLorInteractor as ICheckInteractor
                        )

                        val result =
                            CheckType.RunCheck(checkType,
                                checkInteractor
                            )

                        octopus?.Clear()

                        result
                    } catch (t: Throwable) {
                        AtolaLogger.Write(t)

                        // Wrapped in runCatching so that a failure during cleanup cannot replace
                        // the Error result.
                        runCatching { octopus?.TryClear() }

                        LogError(
                            "InternalError",
                            t.message.orEmpty()
                        )

                        CheckResult.Error
                    } finally {
                        // This runs on success and on failure, so the next check never sees an
                        // open dialog or stale answers.
                        CloseDialog()

                        this.__DialogAnswer.clear()
                    }

                    // A stop requested during the check wins over whatever the check returned,
                    // including Error.
                    val checkResult = if (__IsCurrentCheckStopped.get()) {
                        CheckResult.Stopped
                    } else {
                        checkResultInternal
                    }

                    checkLogRow.subLogContainer.Complete(checkResult)

                    delay(2000)

                    handledChecks += checkType

                    checksResult[checkType] = checkResult
                }

            // The summary appears only when every selected check actually ran. Stopped results can
            // then only come from per-check stops.
            if (handledChecks.size == settings.selectedChecks.size) {
                val isAnyStopped = checksResult.values.any { it == CheckResult.Stopped }

                if (isAnyStopped) {
                    LogContainer.AddRow(
                        LogRow(
                            Message = GetString("AllChecksFinished"),
                            Type = LogType.Info
                        )
                    )
                } else {
                    LogContainer.AddRow(
                        LogRow(
                            Message = GetString("AllChecksCompleted"),
                            Type = LogType.Info
                        )
                    )
                }
            }

            return RalmeLorResult(
                checkResults = checksResult,
                logs = LogContainer
            )
        } catch (ex: Throwable) {
            AtolaLogger.Write(ex)

            // Any failure outside the per-check handling discards partial results and marks every
            // selected check as Error.
            return RalmeLorResult(
                checkResults = settings.selectedChecks.associateWith { CheckResult.Error },
                logs = LogContainer
            )
        }
    } finally {
        __IsRunning.set(false)
    }
}
