/*
 * CheckInteractor wraps another ICheckInteractor and forwards its run state, hardware access,
 * settings, dialog and time-out calls straight to that base. Logging is handled here instead:
 * every log call is written into the sub-log container of the CheckLogRow passed in, so one
 * check's rows nest under its own row. AddLogRowWithSubItems adds a further nested row and returns
 * it, so a caller can log into that row or build another interactor on top of it.
 */
package ralmeLor.progress

import ralmeLor.GetString
import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IGpio
import ralmeLor.common.IUnitNetwork
import ralmeLor.octopus.OctoBoard
import ralmeLor.progress.dialog.ClientDialog
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogContainer
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogRowWithSubItems
import ralmeLor.progress.log.LogType
import ralmeLor.progress.log.SubLogContainer
import ralmeLor.settings.RalmeLorSettings

/**
 * Apart from logging, every member reads through to __BaseInteractor on each access, so values
 * such as IsStopped or IsCheckTimeOver change as the base's state changes.
 */
class CheckInteractor(val CheckLogRow: LogRowWithSubItems,
        /*real implementation of ICheckInteractor */ private val __BaseInteractor: ICheckInteractor): ICheckInteractor{
    override val IsStopped: Boolean get() = __BaseInteractor.IsStopped

    override val GPIOMediator: IGpio get() = __BaseInteractor.GPIOMediator

    /**
     * Read once at construction.
     */
    override val LogContainer: LogContainer = CheckLogRow.subLogContainer

    override val controllersContainer: IControllersContainer get() = __BaseInteractor.controllersContainer

    override val octopus: OctoBoard? get() =  __BaseInteractor.octopus

    override val UnitNetwork: IUnitNetwork get() = __BaseInteractor.UnitNetwork

    override val settings: RalmeLorSettings get() = __BaseInteractor.settings

    /**
     * The run's SCAndElectricModel, the one the client's skip and continue routes reach.
     */
    override val SCAndElectricModel: SCAndElectricModel  get() = __BaseInteractor.SCAndElectricModel

    override val IsCheckTimeOver: Boolean get() = __BaseInteractor.IsCheckTimeOver

    override fun SetCheckTimeOver(value: Boolean) = __BaseInteractor.SetCheckTimeOver(value)

    override fun ShowDialog(dialogType: DialogType, message: String , specificData: Any): ClientDialog
        = __BaseInteractor.ShowDialog(dialogType, message, specificData)

    override fun CloseDialogAndClearAnswer() = __BaseInteractor.CloseDialogAndClearAnswer()

    /**
     * Rows go to this interactor's container and not the base's. Logging here therefore never
     * reaches the base's top-level log.
     */
    override fun AddLogRow(logRow: LogRow) = LogContainer.AddRow(logRow)

    /**
     * Unlike LogError, the text is added as given, with no GetString lookup and no parameters.
     */
    fun AddErrorRow(text: String) {
        LogContainer.AddRow(LogRow(text, LogType.Error))
    }

    override fun LogError(messageKey: String, vararg params: Any) {
        AddLogRow(LogRow(GetString(messageKey, *params), LogType.Error))
    }

    override fun LogInfo(messageKey: String, vararg params: Any) {
        AddLogRow(LogRow(GetString(messageKey, *params), LogType.Info))
    }

    override fun LogSuccessRow(messageKey: String, vararg params: Any) {
        AddLogRow(LogRow(GetString(messageKey, *params), LogType.Success))
    }

    /**
     * The new row gets its own empty SubLogContainer and is added to this interactor's log before
     * it is returned. Its sub-rows appear under it, and it sits under CheckLogRow.
     */
    override fun AddLogRowWithSubItems(titleKey: String, vararg params: Any): LogRowWithSubItems {
        val items = LogRowWithSubItems(GetString(titleKey, *params), SubLogContainer())
        AddLogRow(items)

        return items
    }
}
