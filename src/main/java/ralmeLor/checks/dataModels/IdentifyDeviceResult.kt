package ralmeLor.checks.dataModels

import Common.Enums.DiskResult
import ralmeLor.common.IDevice

/**
 * Defaults describe a successful, not stopped identification with no device.
 */
data class IdentifyDeviceResult(
    val IsStopped: Boolean= false,
    val waitReadyResult: Boolean = true,
    val identifyResult: DiskResult = DiskResult.Ok,
    val device: IDevice? = null
)
