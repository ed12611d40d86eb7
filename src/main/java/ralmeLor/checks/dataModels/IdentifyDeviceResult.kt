package ralmeLor.checks.dataModels

import Common.Enums.DiskResult
import ralmeLor.common.IDevice

/**
 * Defaults describe a successful, not stopped identification with no Device.
 */
data class IdentifyDeviceResult(
    val IsStopped: Boolean= false,
    val WaitReadyResult: Boolean = true,
    val IdentifyResult: DiskResult = DiskResult.Ok,
    val Device: IDevice? = null
)
