/*
 * Runs the external IDE adapter check: a combined short-circuit and measurement pass first, then
 * three attached devices in turn (3.5" PATA, SATA, 2.5" PATA). For each device it identifies the
 * device on the IDE controller, lets the user retry through a dialog while none is found, and runs
 * that port's group check. Between devices it prompts the user to swap cables. The prompt text
 * depends on whether an octopus is present. Any failure or skip marks the whole run as Error, and
 * a stop request ends it as Stopped.
 */
package ralmeLor.checks

import ralmeLor.GetString
import ralmeLor.common.NameId
import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.CheckResult
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType

private val StartCheckStrings = listOf(
    "Start35PATACheck",
    "StartExtPATASATACheck",
    "Start25PATACheck",
)

private val AfterCheckStringsOctopus = listOf(
    "Disconnect35PATADeviceFromIDEAdapterOctopus",
    "Connect25PATADeviceToIDEAdapter",
)

private val AfterCheckStringsNoOctopus = listOf(
    "Disconnect35PATADeviceFromIDEAdapter",
    "DisconnectSATADeviceFromIDEAdapter",
)

private val ConnectStrings = listOf(
    "Connect35PATADeviceToIDEAdapter",
    "ConnectSATADeviceToIDEAdapter",
    "Connect25PATADeviceToIDEAdapter",
)

suspend fun ExtPATACheck(interactor: CheckInteractor): CheckResult {
    var testFailed = false

    // True when the combined check returns Error, which then feeds the shared failure flag.
    val pataExtPassed = ShortCircuitAndMeasuredCheck(interactor, ShortCircuitAndMeasuredCheckType.ONLY_EXTPATA) == CheckResult.Error
    testFailed = testFailed or pataExtPassed

    interactor.CloseDialogAndClearAnswer()

    if (interactor.IsStopped)
        return CheckResult.Stopped

    // Without an octopus the user connects the first device by hand before the loop starts.
    if (interactor.octopus == null) {
        val dialog = interactor.ShowDialog(DialogType.Info, GetString(ConnectStrings[0]))
        dialog.WaitAnswer()
    }

    val deviceList = listOf(NameId.PortId.IDE35PATA,
        NameId.PortId.IDESATA,
        NameId.PortId.IDE25PATA)

    try {
        // TryClear in the finally block runs on every exit, including the early Stopped return
        // inside the loop.
        interactor.octopus?.HddAllPorts()

        // The index x lines up deviceList, StartCheckStrings and ConnectStrings by position, so
        // their order must match.
        for (x in deviceList.indices) {
            val deviceId = deviceList[x]

            interactor.AddLogRow(LogRow(GetString(StartCheckStrings[x]), LogType.Info))

            // Repeats only while the user picks Repeat on the not-found dialog; every other path
            // leaves through break.
            while (true) {
                interactor.AddLogRow(LogRow(GetString("Identifying"), LogType.Info))
                val ideController = interactor.controllersContainer.GetPort(NameId.PortId.IDE)!!
                val identifyPortResult = IdentifyDevice(ideController, { interactor.IsStopped })

                if (!identifyPortResult.waitReadyResult) {
                    val findDeviceDialog =
                        interactor.ShowDialog(DialogType.ExtpataDeviceNotFound, GetString(ConnectStrings[x]))
                    val repeatAnswer = findDeviceDialog.WaitAnswer()
                    if (repeatAnswer.clickedButton == DialogButton.Repeat) {
                        continue
                    } else {
                        interactor.AddLogRow(LogRow(GetString("CheckSkipped"), LogType.Error))
                        testFailed = true
                        // The last device (x == 2) has no next entry in ConnectStrings, so this
                        // guard keeps x + 1 within its three items.
                        if (x != 2) {
                            val dialog = interactor.ShowDialog(DialogType.Info, GetString(ConnectStrings[x + 1]))
                            dialog.WaitAnswer()
                        }
                        break
                    }
                }

                val checkResult = RunCheckForGroup(listOf(deviceId), interactor, false)
                // A port missing from the returned map gives null and does not count as a failure.
                val result = checkResult[deviceId]

                if (result == CheckResult.Error)
                    testFailed = true

                // Both AfterCheck lists have two entries, one per swap after devices 0 and 1, so
                // index 2 must skip them.
                if (x != 2) {
                    val stringId = if (interactor.octopus == null)
                        AfterCheckStringsNoOctopus[x]
                    else
                        AfterCheckStringsOctopus[x]

                    val dialog = interactor.ShowDialog(DialogType.Info, GetString(stringId))
                    dialog.WaitAnswer()
                }

                break
            }

            // Stop is only checked between devices, so a device already in progress finishes
            // first.
            if (interactor.IsStopped) {
                return CheckResult.Stopped
            }
        }

        val finalResult = if (testFailed)
            CheckResult.Error
        else
            CheckResult.Success

        return finalResult
    }
    finally {
        interactor.octopus?.TryClear()
    }
}
