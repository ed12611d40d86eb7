/*
 * Runs a two-phase interactive display test: monitoring is switched off, the display is set up for
 * testing, then a light-background phase runs and, only if it succeeds, a dark-background phase.
 * Each phase asks the user a question while a coroutine moves a single odd cell across two 16-byte
 * rows. Monitoring is switched back on whichever phase ends the check.
 */
package ralmeLor.checks

import Common.Helper
import coroutines.IOContext
import gpio.display.IDisplay
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

@DelicateCoroutinesApi
suspend fun DisplayCheck(interactor: ICheckInteractor): CheckResult {
    interactor.GPIOMediator.display.SwitchDisplayMonitoring(false)
        interactor.GPIOMediator.display.ConfigureForTest()

    // A failed or stopped light phase returns at once, without running the dark phase.
    var result = DisplayCheck(interactor, "LightBackgroundCheck", false)
    if (result != CheckResult.Success) {
        interactor.GPIOMediator.display.SwitchDisplayMonitoring(true)
        return result
    }
    Helper.ThreadSleep(1500)

    result =  DisplayCheck(interactor, "DarkBackgroundCheck", true)
    interactor.GPIOMediator.display.SwitchDisplayMonitoring(true)
    return result
}

@DelicateCoroutinesApi
private suspend fun DisplayCheck(interactor: ICheckInteractor,
                                 titleKey: String,
                                 isBackgroundDark: Boolean): CheckResult {
    // Only the Deferred answer is kept here, and it is not awaited yet, so the animation below can
    // run while the dialog is open.
    val answer = interactor.ShowDialog(DialogType.Question, GetString("${titleKey}Msg")).answer
    if (interactor.IsStopped)
        return CheckResult.Stopped

    // Animate the display while waiting for the user's answer
    GlobalScope.launch(IOContext) {
        StartRectMove(interactor, answer, isBackgroundDark)
    }

    return ProcessAnswer(interactor, answer.await(), titleKey)
}

private fun ProcessAnswer(interactor: ICheckInteractor, answer: DialogAnswer, titleKey: String): CheckResult {
    // Any button other than Yes counts as a failure.
    return if (answer.clickedButton == DialogButton.Yes) {
        interactor.LogInfo(titleKey, GetString("Passed"))
        CheckResult.Success
    } else {
        interactor.LogError(titleKey, GetString("Failed"))
        CheckResult.Error
    }
}

private suspend fun StartRectMove(interactor: ICheckInteractor, answer: Deferred<DialogAnswer>, isBackgroundDark: Boolean) {
    var spacePosition = 0
    // The loop ends once the check is stopped or the dialog is answered; each step redraws and
    // then waits 200 ms, so a full sweep over 32 cells takes 6.4 s.
    while (!interactor.IsStopped && !answer.isCompleted) {
        WriteTestString(interactor.GPIOMediator.display, spacePosition, isBackgroundDark)
        // Cycles through 0..31, so 31 wraps back to 0.
        spacePosition = (++spacePosition) % 32
        delay(200)
    }
}

private fun WriteTestString(display: IDisplay, spacePosition: Int, isBackgroundDark: Boolean) {
    val (line1,line2) = CreateTestString(spacePosition, isBackgroundDark)
        display.SetPosition(0)
        display.WriteBytes(line1)
        display.SetPosition(0x40)
        display.WriteBytes(line2)
    }

private fun CreateTestString(spacePosition: Int, isBackgroundDark: Boolean): List<ByteArray> {
    val chunkSize = 16 //LightBackgroundCheck : 0xFF is white in HEX, 0x20 is space
    val line1 = ByteArray(chunkSize)
    val line2 = ByteArray(chunkSize)
    for (i in 0..31) {
        val curLine = if (i < chunkSize) line1 else line2
        // In the light phase only the cell at spacePosition gets 0x20 and every other cell gets
        // 0xFF; the xor inverts this in the dark phase. For example, spacePosition 17 marks
        // line2[1].
        curLine[i % chunkSize] = if ((i == spacePosition) xor isBackgroundDark) 0x20.toByte() else 0xFF.toByte()
    }
    return listOf(line1, line2)
}
