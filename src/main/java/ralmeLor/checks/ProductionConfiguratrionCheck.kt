/*
 * Passes at once if write protection is already on; otherwise asks the operator to enable it and
 * polls the GPIO flag every 100 ms, failing if the dialog closes first.
 */
package ralmeLor.checks

import kotlinx.coroutines.delay
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogType

private suspend fun TurnWriteProtection(interactor: ICheckInteractor): CheckResult
{
    val answer = interactor.ShowDialog(DialogType.Info,GetString("TurnWriteProtectionOn")).answer

    // Comparing to true makes a null state count as not enabled.
    while (true != interactor.GPIOMediator.IsWriteProtectionEnabled)
    {
        if (interactor.IsStopped)
            return CheckResult.Stopped

        if (answer.isCompleted)
            return CheckResult.Error

        delay(100)
    }

    answer.runCatching { cancel() }

    return CheckResult.Success
}


suspend fun ProductionConfiguratrionCheck(interactor: ICheckInteractor): CheckResult
{
    return if (true == interactor.GPIOMediator.IsWriteProtectionEnabled)
        CheckResult.Success
    else
        TurnWriteProtection(interactor)
}
