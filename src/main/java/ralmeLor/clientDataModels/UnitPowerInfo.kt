/*
 * Holds one reading of a unit's power state: last, average and peak values in A and Wt, logging
 * status, and port values.
 */
package ralmeLor.clientDataModels

data class UnitPowerInfo(
    val IsLoggingOn: Boolean,
    val LoggingTime: Long,

    val LastPowerA: Int,
    val LastPowerWt: Int,

    val AveragePowerA: Int,
    val AveragePowerWt: Int,
    val IntervalForAverage: Int,

    val PeakPowerA: Int,
    val PeakPowerWt: Int,
    val IntervalForPeak: Int,

    val PortI5: Int,
    val PortI12: Int
)
