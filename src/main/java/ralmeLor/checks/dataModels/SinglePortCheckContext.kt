/*
 * Collects one port's check log. Every row goes to a sub-log container opened by Create under a
 * PortCheckTitle header, and any Error row marks the port as failed. BuildResult completes that
 * container and maps the state to Error, then Stopped, then Success, so it belongs at the end of
 * logging. Interrupt logs an error and sets a local stop flag, which IsStopped combines with the
 * interactor's own.
 */
package ralmeLor.checks.dataModels

import ralmeLor.common.NameId
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.log.IRalmeLorLog
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType
import ralmeLor.progress.log.SubLogContainer
import ralmeLor.settings.PortSettings

class SinglePortCheckContext(
    val location: NameId.PortId,
    private val __LogContainer: SubLogContainer,
    val Interactor: ICheckInteractor
) : IRalmeLorLog {
    private var __HaveErrors = false

    val readWriteDuration = Interactor.settings.readWriteDuration

    val portSettings= Interactor.settings.portsSettings[location]

    override fun AddLogRow(logRow: LogRow) {
        // The flag is sticky: once an Error row arrives it stays true for the rest of the port's
        // check.
        __HaveErrors = __HaveErrors || logRow.Type == LogType.Error
        __LogContainer.AddRow(logRow)
    }

    fun BuildResult(): CheckResult {
        __LogContainer.Complete()
        // Errors take priority over a stop, so a stopped port that logged an error still reports
        // Error.
        if (__HaveErrors)
            return CheckResult.Error
        if (IsStopped)
            return CheckResult.Stopped
        return CheckResult.Success
    }

    var IsDeviceDetected = true
        private set

    fun BuildDeviceIsNotDetectedErrorResult() : CheckResult {
        // Only this method writes the flag, so once cleared it stays false.
        IsDeviceDetected = false
        return BuildErrorResult("DeviceIsNotReady")
    }

    fun BuildErrorResult(messageKey:String, vararg params: String): CheckResult {
        LogError(messageKey, *params)
        return BuildResult()
    }

    private var __IsInterrupted = false
    val IsStopped: Boolean get() = Interactor.IsStopped || __IsInterrupted
    fun Interrupt(messageKey: String, vararg params: String) {
        LogError(messageKey, *params)
        __IsInterrupted = true
    }

    companion object {
        fun Create(
            portId: NameId.PortId, interactor: ICheckInteractor
        ): SinglePortCheckContext {
            return SinglePortCheckContext(
                portId,
                interactor.AddLogRowWithSubItems(
                    "PortCheckTitle",
                    portId.ToStringUI()
                ).subLogContainer,
                interactor
            )
        }
    }
}
