package ralmeLor.progress

import ralmeLor.clientDataModels.ProgressData
import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.SubLogData

/**
 * The instance of client who moves the self-diagnose
 */
interface IRalmeLorClient {
    /**
     * Returns current progress data
     */
    fun GetProgressData(): ProgressData

    /**
     * The client can answer on dialog if it is needed
     */
    fun SetDialogAnswer(answer: DialogAnswer)

    /**
     * The client can stop self-diagnose, if necessary
     */
    fun StopRalmeLor()

    /**
     * The client can stop the current running check, if necessary.
     */
    fun StopCurrentCheck()

    /**
     * The instance of client can tell that the check time has ended to move on to the next check
     */
    val IsCheckTimeOver: Boolean

    /**
     * Returns new log rows since from start index
     */
    fun GetLogItems(startIndex: Int): List<LogRow>

    /**
     * Returns system and component info
     */
    fun GetSCAndElecticData(): SCAndElectricModel

    /**
     * Works like GetLogItems, but for the nested rows of one parent row. It returns entries from
     * startIndex on, so a client can poll a sub-log in steps by passing how many rows it already
     * holds.
     */
    fun GetSubLog(parentLogRow: LogRow, startIndex: Int): SubLogData
}
