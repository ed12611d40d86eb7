/*
 * Tests the beeper by playing two byte patterns through GPIOMediator and asking the user after
 * each whether it was heard. GPIOSoundCheck runs the two steps in order and returns the first
 * result that is not Success. CheckBeep loops until Yes, No or StopCheck is clicked.
 */
package ralmeLor.checks

import DalmeTix.GPIO.GPIOMediator
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType

private val SOUND_SHORT_BEEP = byteArrayOf(0x81.toByte(), 0x1E)
private val SOUND_DUAL_BEEP = byteArrayOf(0x81.toByte(), 0x0F, 0x81.toByte(), 0x00)

fun GPIOSoundCheck(interactor: ICheckInteractor): CheckResult {
    // runBlocking blocks the calling thread until both steps finish, which lets this
    // non-suspending function call the suspending helper.
    return runBlocking {
        interactor.LogInfo("BeeperWorkIsCorrect")
        // The 3 passed to GetString matches the three plays per round in CheckBeep.
        var checkResult = CheckBeep(SOUND_SHORT_BEEP, GetString("BeeperMakeShortBeep", 3), interactor)
        if (checkResult != CheckResult.Success) {
            return@runBlocking checkResult
        }

        checkResult = CheckBeep(SOUND_DUAL_BEEP, GetString("BeeperMakeDualBeep", 3), interactor)
        if (checkResult != CheckResult.Success) {
            return@runBlocking checkResult
        }

        return@runBlocking CheckResult.Success
    }
}

// Plays the sound three times, then asks the user whether it was heard; repeats on request
private suspend fun CheckBeep(sound: ByteArray, dialogTitile: String, interactor: ICheckInteractor): CheckResult {
    while (true) {
        // 0..2 is inclusive, so there are three plays. Each is followed by 500 ms, so a round
        // lasts at least 1.5 s before the dialog appears.
        for (i in 0..2) {
            GPIOMediator.Instance().Beep(sound)
            delay(500L)
        }

        val dialogAnswer = interactor.ShowDialog(DialogType.QuestionWithRepeat, dialogTitile).WaitAnswer()
        when (dialogAnswer.clickedButton) {
            // Repeat replays all three beeps before asking again.
            DialogButton.Repeat -> continue
            DialogButton.StopCheck -> return CheckResult.Stopped
            DialogButton.No -> {
                interactor.AddLogRow(LogRow("Something is wrong with beeper", LogType.Error))
                return CheckResult.Error
            }
            DialogButton.Yes -> return CheckResult.Success
            else -> throw NotImplementedError("DialogButton result ${dialogAnswer.clickedButton}")
        }
    }
}
