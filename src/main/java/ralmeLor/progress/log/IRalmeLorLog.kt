/*
 * Implementers supply only AddLogRow; each default helper formats a message with GetString and
 * forwards a LogRow of a fixed type to it.
 */
package ralmeLor.progress.log

import ralmeLor.GetString

interface IRalmeLorLog
{
    fun AddLogRow(logRow: LogRow): Unit
    
    
    fun LogError(messageKey: String, vararg params: Any): Unit =
        this.AddLogRow(LogRow(GetString(messageKey, *params), LogType.Error))
    
    
    fun LogInfo(messageKey: String, vararg params: Any): Unit =
        this.AddLogRow(LogRow(GetString(messageKey, *params), LogType.Info))
    
    
    fun LogSuccessRow(messageKey: String, vararg params: Any): Unit =
        this.AddLogRow(LogRow(GetString(messageKey, *params), LogType.Success))
    
    
    // Returns the added row so callers can keep writing into its new SubLogContainer.
    fun AddLogRowWithSubItems(titleKey: String, vararg params: Any): LogRowWithSubItems =
        LogRowWithSubItems(GetString(titleKey, *params), SubLogContainer()).also(this::AddLogRow)
}
