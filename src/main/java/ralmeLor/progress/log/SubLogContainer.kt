/*
 * Keeps a nested log whose title type stays Info until Complete is called, then comes from the
 * rows it holds. Complete may append a result row, and GetSubLogData bundles the title type, the
 * rows from an index on, and the completion flag.
 */
package ralmeLor.progress.log

import java.util.concurrent.atomic.AtomicBoolean

import ralmeLor.GetString
import ralmeLor.progress.CheckResult

// A log is a list of messages with their type (title, info, error, success)
public class SubLogContainer: LogContainer()
{
    private val __IsCompleted = AtomicBoolean(false)
    
    private val __TitleType: LogType
        get() =
            if (!this.__IsCompleted.get()) LogType.Info
            else
            {
                val s_Types = this.fullLog.map { it.Type }
                // Error wins over Success, so a completed log holding both reports Error; with
                // neither it reports Info.
                if (s_Types.contains(LogType.Error)) LogType.Error
                else if (s_Types.contains(LogType.Success)) LogType.Success
                else LogType.Info
            }
    
    
    public fun Complete(result: CheckResult? = null)
    {
        this.__IsCompleted.set(true)
        
        when(result)
        {
            CheckResult.Success -> this.AddRow(LogRow(GetString("CheckPassed"), LogType.Success))
            CheckResult.Error -> this.AddRow(LogRow(GetString("CheckFailed"), LogType.Error))
            CheckResult.Stopped -> this.AddRow(LogRow(GetString("CheckStopped"), LogType.Info))
            else -> { }
        }
    }
    
    
    public fun GetSubLogData(itemsStartIndex: Int): SubLogData =
        SubLogData(this.__TitleType, this.GetRows(itemsStartIndex), this.__IsCompleted.get())
}
