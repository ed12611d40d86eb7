/*
 * Walks an operator through a write-protection test. If the switch reads off, it asks for it to be
 * turned on and waits for the GPIO reading to agree. It then asks a yes/no question about the LED,
 * and finally asks for the switch to be turned off again. Each step returns early with its own
 * result unless that result is Success.
 */
package ralmeLor.checks

import kotlinx.coroutines.delay
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

private suspend fun CheckWriteProtectionLed(interactor: ICheckInteractor): CheckResult {
    val answer =
        interactor.ShowDialog(DialogType.Question, GetString("CheckWriteProtectionLed")).WaitAnswer()
    // Any answer other than Yes gives Error. This is checked before the stop flag, so a stopped
    // run answered No still reports Error.
    if (answer.clickedButton != DialogButton.Yes)
        return CheckResult.Error
    if (interactor.IsStopped)
        return CheckResult.Stopped
    return CheckResult.Success
}

private suspend fun TurnWriteProtection(
    interactor: ICheckInteractor,
    shouldBeEnabled: Boolean
): CheckResult {
    val answer = interactor.ShowDialog(
        DialogType.Info, GetString(
            if (shouldBeEnabled) "TurnWriteProtectionOn"
            else "TurnWriteProtectionOff"
        )
    ).answer
    // Polls every 100 ms. A stop wins over a closed dialog, and an answer that completes before
    // the switch moves gives Error.
    while (interactor.GPIOMediator.IsWriteProtectionEnabled != shouldBeEnabled) {
        if (interactor.IsStopped)
            return CheckResult.Stopped
        if (answer.isCompleted)
            return CheckResult.Error
        delay(100)
    }
    // Switch is in the requested position: dismiss the instruction dialog
    runCatching { answer.cancel() }

    return CheckResult.Success
}

suspend fun WriteProtectionCheck(interactor: ICheckInteractor): CheckResult {
    if (!interactor.GPIOMediator.IsWriteProtectionEnabled) {
        val res = TurnWriteProtection(interactor, true)
        if (res != CheckResult.Success)
            return res
    }

    val checkLedRes = CheckWriteProtectionLed(interactor)
    if (checkLedRes != CheckResult.Success)
        return checkLedRes
    return TurnWriteProtection(interactor, false)
}
