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
	override val Settings: RalmeLorSettings,
	override val GPIOMediator: IGpio,
	override val ControllersContainer: IControllersContainer,
	override val Octopus: OctoBoard?,
	override val UnitNetwork: IUnitNetwork,
) :
	ICheckInteractor, IRalmeLorClient {
	override val LogContainer: LogContainer = LogContainer()
	private val __Dialog = AtomicReference<DialogData?>(null)
	/**
	 * Capacity 1 means put blocks while an earlier answer is still unread.
	 * CloseDialogAndClearAnswer drops such a leftover.
	 */
	internal val __DialogAnswer = ArrayBlockingQueue<DialogAnswer>(1)
	internal val __IsDiagnoseStopped = AtomicBoolean(false)
	internal val __IsCurrentCheckStopped = AtomicBoolean(false)
	internal val __IsCurrentCheckTimeOver = AtomicBoolean(false)
	internal val __IsRunning = AtomicBoolean(false)
	private var __ProgressTitle = ""
	override val SCAndElectricModel: SCAndElectricModel = SCAndElectricModel()
	/**
	 * True when either the whole run or only the current check was asked to stop.
	 */
	override val IsStopped: Boolean get() = __IsDiagnoseStopped.get() || __IsCurrentCheckStopped.get()
	override val IsCheckTimeOver: Boolean get() = __IsCurrentCheckTimeOver.get()

	override fun SetCheckTimeOver(value: Boolean) {
		__IsCurrentCheckTimeOver.set(value)
	}

	/**
	 * checkIndex must be within selectedChecks. The counter is 1-based: index 2 of 5 checks shows
	 * 3 and 5.
	 */
	internal fun SetTitle(checkIndex: Int) {
		val currentCheck = Settings.selectedChecks[checkIndex]
		__ProgressTitle = if (currentCheck == CheckType.StressTest) GetString(
			"StressTestRunning", checkIndex +
					1, Settings.selectedChecks.size
		) else GetString(
			"CheckRunning", GetString(currentCheck.userStringKey), checkIndex +
					1, Settings.selectedChecks.size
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
		__DialogAnswer.clear()
	}

	private fun ShowDialog(dialogData: DialogData): ClientDialog {
		__Dialog.set(dialogData)
		return ClientDialog(suspend {
			// Polls every 100 ms until an answer arrives. A stop request or a dialog closed
			// elsewhere ends the wait with a StopCheck answer, so a check never blocks on a dialog
			// nobody will answer.
			while (__DialogAnswer.isEmpty()) {
				if (IsStopped || __Dialog.get() == null) {
					CloseDialog()
					return@suspend DialogAnswer(DialogButton.StopCheck, Any())
				}
				delay(100)
			}
			return@suspend __DialogAnswer.take()
		}, this::CloseDialog)
	}

	@DelicateCoroutinesApi
	fun Start(): Deferred<RalmeLorResult> {
		val ralmeLorInteractor = this
		// GlobalScope ties the run to no caller's lifecycle, so it keeps going until it finishes
		// or a stop flag is seen.
		return GlobalScope.async(IOContext) {
			__IsRunning.set(true)
			var unexpectedExID: UnexpectedExID? = null
			try {
				// Lab, checks, program, pins, Octopus and network are all torn down before the
				// BoardInit sequence, so initialisation starts from a known state.
				if (Settings.withoutLab || DeviceLabNetworkController.IsLabProxyRun())
					DeviceLabNetworkController.DisconnectFromLab()
				CheckController.StopAll(ralmeLorInteractor)
				CheckController.CloseProgram(
					ralmeLorInteractor,
					Settings.undoConfig
				)
				if (Settings.needGPIO) GPIOMediator.ReleasePins()
				CheckController.CloseOctopus(ralmeLorInteractor)
				UnitNetwork.CloseNetwork()
				Settings.machine.ExecuteSequence(
					Settings.machine[ProtocolStatus.BoardInit]!!,
					ralmeLorInteractor, UnitNetwork,
					addBatchNumber = false,
					openNetwork = false,
					closeNetwork = true
				)
				CheckController.OpenOctopus(ralmeLorInteractor)
				if (Settings.needGPIO) GPIOMediator.InitOrClearPins(true)
				if (Octopus != null)
					Octopus.StopImmediate()
				if (!Settings.withoutLab) DeviceLabNetworkController.ConnectToLab()
				CheckController.PauseOrResumeChecks(
					ralmeLorInteractor,
					setPaused = true
				)
				for (i in Settings.selectedChecks.indices) {
					SetTitle(i)
					CheckController.PauseOrResumeChecks(
						ralmeLorInteractor, i, false
					)
					// The program is closed only when the check type changes, so consecutive runs
					// of the same check keep it open.
					if (i > 0 && Settings.selectedChecks[i - 1] != Settings.selectedChecks[i]) CheckController.CloseProgram(
						ralmeLorInteractor
					)
					val log = LogContainer.AddParentRow(
						GetString(Settings.selectedChecks[i].userStringKey),
						0,
						false,
						LogRowType.Parent
					)
					try {
						val undoTestResult =
							Settings.selectedChecks[i].DoCheckTyped(
								ralmeLorInteractor,
								LogContainer,
								log.id
							)
						if (undoTestResult != null) {
							log.isWarning = true
							// A critical result ends the loop, and the remaining checks are
							// skipped.
							if (undoTestResult.isCritical) {
								log.errorTag = UnitErrorTags.MainErrorTag
								SetTitle(Settings.selectedChecks.size - 1)
								CheckController.PauseOrResumeChecks(
									ralmeLorInteractor, setPaused = true
								)
								break
							}
						} else {
							CheckController.SetAndUpdStatus(
								Settings.machine, log, UnitState.GraySubState
							)
						}
						// Pins are reset between checks so one check's pin state does not carry
						// into the next.
						if (Settings.needGPIO) GPIOMediator.InitOrClearPins()
						CheckController.PauseOrResumeChecks(
							ralmeLorInteractor, i, true
						)
						if (i < Settings.selectedChecks.size) {
							__IsCurrentCheckStopped.set(true)
						} else {
							if (log.isWarning && undoTestResult!!.isCritical) log.errorTag =
								UnitErrorTags.MainErrorTag
							Settings.machine.SetWarningStatus()
						}
					} catch (ex: InterruptedException) {
						__IsRunning.set(false)
						throw ex
					} catch (ex: Exception) {
						__IsRunning.set(false)
						throw ex
					}
				}
			} catch (ex: InterruptedException) {
				unexpectedExID = UnexpectedExID.FromEx(ex)
				SetTitle(Settings.selectedChecks.size - 1)
				CheckController.PauseOrResumeChecks(
					ralmeLorInteractor, setPaused = true
				)
			} catch (ex: Exception) {
				unexpectedExID = UnexpectedExID.FromEx(ex)
				SetTitle(Settings.selectedChecks.size - 1)
				CheckController.PauseOrResumeChecks(
					ralmeLorInteractor, setPaused = true
				)
			} finally {
				if (!Settings.needGPIO) GPIOMediator.ReleasePins()
				CheckController.CloseOctopus(ralmeLorInteractor)
				if (!Settings.withoutLab) DeviceLabNetworkController.DisconnectFromLab()
				// The board status returns to BoardInit on every exit path.
				Settings.machine.SetStatus(ProtocolStatus.BoardInit)
				RalmeLorResult(Settings, SCAndElectricModel, unexpectedExID).also {
					__IsRunning.set(false)
				}
			}
			RalmeLorResult(Settings, SCAndElectricModel).also { __IsRunning.set(false) }
		}
	}

	override fun SetDialogAnswer(answer: DialogAnswer) {
		// The answer is queued before the dialog is cleared, so the waiting loop sees a non-empty
		// queue and takes the answer instead of reporting StopCheck.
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
