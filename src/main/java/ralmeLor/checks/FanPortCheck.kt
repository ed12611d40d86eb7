/*
 * Runs the fan-port check: when the interactor has an OctoBoard it delegates to OctopusFanCheck,
 * otherwise it uses a dialog-only path. That path shows an info dialog, then a yes/no question,
 * and turns the answer into a result, with a stop request taking priority.
 */
package ralmeLor.checks

import ralmeLor.GetString
import ralmeLor.octopus.OctoBoard
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

suspend fun FanPortCheck(interactor: ICheckInteractor): CheckResult {
    // Read once into a local so the null check and the call see the same value.
    val octopus: OctoBoard? = interactor.octopus
    return when {
        octopus != null -> OctopusFanCheck(interactor, octopus).PerformCheck()
        else -> LegacyFanPortCheck(interactor)
    }
}

suspend fun LegacyFanPortCheck(interactor: ICheckInteractor): CheckResult {
    interactor.LogInfo("FanPortIsCorrect")
    interactor.ShowDialog(DialogType.Info, GetString("FanPortStandartMode")).WaitAnswer()
    interactor.LogInfo("FanPortStandartMode")
    val dialogAnswer = interactor.ShowDialog(DialogType.Question, GetString("FanPortIsCorrect")).WaitAnswer()
    return when {
        // Checked before the answer, so a stop yields Stopped even if No was clicked.
        interactor.IsStopped -> CheckResult.Stopped
        // Any answer other than No counts as success.
        dialogAnswer.clickedButton == DialogButton.No -> CheckResult.Error
        else -> CheckResult.Success
    }
}
