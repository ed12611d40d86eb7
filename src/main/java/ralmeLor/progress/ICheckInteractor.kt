/*
 * ICheckInteractor is what a check uses to reach the hardware, settings, log, dialogs and run
 * state.
 */
package ralmeLor.progress

import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IGpio
import ralmeLor.common.IUnitNetwork
import ralmeLor.octopus.OctoBoard
import ralmeLor.progress.dialog.ClientDialog
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.IRalmeLorLog
import ralmeLor.progress.log.LogContainer
import ralmeLor.settings.RalmeLorSettings

/**
 * Contract for use in checks
 */
interface ICheckInteractor : IRalmeLorLog{
    val IsStopped: Boolean

    val GPIOMediator: IGpio

    val controllersContainer: IControllersContainer

    val octopus: OctoBoard?

    val UnitNetwork: IUnitNetwork

    val settings: RalmeLorSettings

    val LogContainer: LogContainer

    val SCAndElectricModel: SCAndElectricModel

    /**
     * IsCheckTimeOver is set through SetCheckTimeOver, which lets a check move on to the next one
     * once its time has ended.
     */
    val IsCheckTimeOver: Boolean

    fun SetCheckTimeOver(value: Boolean)

    /**
     * Shows dialog to the client
     */
    fun ShowDialog(dialogType: DialogType, message: String = "", specificData: Any = Any()): ClientDialog

    /**
     * CloseDialogAndClearAnswer closes the dialog and clears its stored answer.
     */
    fun CloseDialogAndClearAnswer()
}
