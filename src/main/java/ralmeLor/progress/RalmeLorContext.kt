/*
 * Holds the shared state of one diagnostic run and serves two sides: the check code, and a client
 * that polls it. Start runs runRalmeLor with this object, and that side reads the stop and
 * time-over flags, appends log rows and opens dialogs. The client polls progress and log slices,
 * posts dialog answers and raises the stop flags. A dialog is showing while __Dialog is non-null,
 * and its answer passes through a one-slot queue.
 */
package ralmeLor.progress

import coroutines.IOContext
import ralmeLor.GetString
import ralmeLor.clientDataModels.ProgressData
import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.clientDataModels.RalmeLorResult
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IGpio
import ralmeLor.common.IUnitNetwork
import ralmeLor.octopus.OctoBoard
import ralmeLor.progress.dialog.ClientDialog
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogData
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogContainer
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.SubLogData
import ralmeLor.settings.RalmeLorSettings
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class RalmeLorContext(
	override val settings: RalmeLorSettings,
	override val GPIOMediator: IGpio,
	override val controllersContainer: IControllersContainer,
	override val octopus: OctoBoard?,
	override val UnitNetwork: IUnitNetwork,
) :
	ICheckInteractor, IRalmeLorClient {
	override val LogContainer: LogContainer = LogContainer()
	private val __Dialog = AtomicReference<DialogData?>(null)
	/**
	 * With capacity 1, a second put blocks until the waiting dialog takes the first answer or
	 * CloseDialogAndClearAnswer clears it.
	 */
	internal val __DialogAnswer = ArrayBlockingQueue<DialogAnswer>(1)
	internal val __IsDiagnoseStopped = AtomicBoolean(false)
	internal val __IsCurrentCheckStopped = AtomicBoolean(false)
	internal val __IsCurrentCheckTimeOver = AtomicBoolean(false)
	internal val __IsRunning = AtomicBoolean(false)
	private var __ProgressTitle = ""
	override val SCAndElectricModel: SCAndElectricModel = SCAndElectricModel()
	/**
	 * Either flag counts, so stopping only the current check also ends any dialog wait.
	 */
	override val IsStopped: Boolean get() = __IsDiagnoseStopped.get() || __IsCurrentCheckStopped.get()
	override val IsCheckTimeOver: Boolean get() = __IsCurrentCheckTimeOver.get()

	override fun SetCheckTimeOver(value: Boolean) {
		__IsCurrentCheckTimeOver.set(value)
	}

	internal fun SetTitle(checkIndex: Int) {
		val currentCheck = settings.selectedChecks[checkIndex]
		// For example, index 0 of three selected checks gives a title showing 1 of 3; StressTest
		// uses its own string without a check name.
		__ProgressTitle = if (currentCheck == CheckType.StressTest) GetString(
			"StressTestRunning", checkIndex +
					1, settings.selectedChecks.size
		) else GetString(
			"CheckRunning", GetString(currentCheck.userStringKey), checkIndex +
					1, settings.selectedChecks.size
		)
	}

	override fun GetSCAndElecticData(): SCAndElectricModel = SCAndElectricModel
	override fun AddLogRow(logRow: LogRow) {
		LogContainer.AddRow(logRow)
	}

	internal fun CloseDialog() {
		__Dialog.set(null)
	}

	override fun CloseDialogAndClearAnswer() {
		CloseDialog()
		// Dropping a leftover answer keeps the next dialog from returning it at once.
		__DialogAnswer.clear()
	}

	private fun ShowDialog(dialogData: DialogData): ClientDialog {
		__Dialog.set(dialogData)
		return ClientDialog(suspend waitAnswer@{
			// Polling every 100 ms instead of blocking on take lets a stop flag or an outside
			// close end the wait with StopCheck and a placeholder payload.
			while (__DialogAnswer.isEmpty()) {
				if (IsStopped || __Dialog.get() == null) {
					CloseDialog()
					return@waitAnswer DialogAnswer(DialogButton.StopCheck, Any())
				}
				delay(100)
			}
			return@waitAnswer __DialogAnswer.take()
		}, this::CloseDialog)
	}

	@DelicateCoroutinesApi
	fun Start(): Deferred<RalmeLorResult> {
		val ralmeLorInteractor = this
		// The caller awaits the returned Deferred for the result; GlobalScope keeps the run
		// independent of the caller's scope.
		return GlobalScope.async(IOContext) { runRalmeLor(ralmeLorInteractor) }
	}

	override fun SetDialogAnswer(answer: DialogAnswer) {
		// Queuing before closing lets the wait loop find the answer instead of reading the cleared
		// dialog as a cancel.
		__DialogAnswer.put(answer)
		CloseDialog()
	}

	override fun ShowDialog(
		dialogType: DialogType,
		message: String,
		specificData: Any
	): ClientDialog =
		ShowDialog(DialogData(dialogType, message, specificData))

	override fun GetProgressData(): ProgressData {
		val dialogData = __Dialog.get()
		// The client can compare rowCount with what it holds and fetch only newer rows through
		// GetLogItems.
		return ProgressData(LogContainer.rowCount, __ProgressTitle, __IsRunning.get(), dialogData)
	}

	override fun GetLogItems(startIndex: Int): List<LogRow> = LogContainer.GetRows(startIndex)

	override fun StopRalmeLor() {
		__IsDiagnoseStopped.set(true)
	}

	override fun StopCurrentCheck() {
		__IsCurrentCheckStopped.set(true)
	}

	override fun GetSubLog(parentLogRow: LogRow, startIndex: Int): SubLogData =
		LogContainer.GetSubLog(parentLogRow, startIndex)

}
