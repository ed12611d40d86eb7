/*
 * Checks the IP-reset button through GPIO state. If the button already reads pressed, the user
 * confirms it, and the state is read again after the answer; if it still reads pressed, it is
 * reported as stuck. Otherwise an info dialog is shown and the button is polled every 100 ms until
 * it reads pressed, the check stops, or the dialog is closed.
 */
package ralmeLor.checks

import DalmeTix.GPIO.GPIOMediator
import kotlinx.coroutines.delay
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

suspend fun IpResetButtonTest(interactor: ICheckInteractor): CheckResult {
    return when {
        GPIOMediator.Instance().UnitState().GetIpResetButtonState() -> {
            val dialogAnswer = interactor.ShowDialog(DialogType.Question, GetString("ETHPortCheckIPButtonPressed")).WaitAnswer()
            when {
                dialogAnswer.clickedButton == DialogButton.No -> CheckResult.Error
                GPIOMediator.Instance().UnitState().GetIpResetButtonState() -> {
                    interactor.LogError("ETHPortCheckIPButtonStucked")
                    CheckResult.Error
                }
                else -> CheckResult.Success
            }
        }
        else -> {
            IpResetButtonPress(interactor)
        }
    }
}

// Waits until the button is pressed; closing the dialog before that counts as an error
private suspend fun IpResetButtonPress(interactor: ICheckInteractor): CheckResult {
    val infoDialog = interactor.ShowDialog(DialogType.Info, GetString("IpResetButton.PleaseClick"))
    // The answer is not awaited, so polling runs while the dialog is open.
    val infoDialogAnswer = infoDialog.answer

    while (!interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState()) {
        if (interactor.IsStopped)
            return CheckResult.Stopped
        if (infoDialogAnswer.isCompleted)
            return CheckResult.Error

        delay(100L)
    }

    // runCatching discards any exception thrown by cancel.
    runCatching {
        infoDialogAnswer.cancel()
    }

    return CheckResult.Success
}
