/*
 * Snapshot of a sub-log for readers; default is an empty, completed log with an Info title.
 */
package ralmeLor.progress.log

public data class SubLogData(public val TitleType: LogType,
                              public val LogItems: List<LogRow>,
                              public val IsCompleted: Boolean)
{
    public companion object
    {
        public val default: SubLogData = SubLogData(LogType.Info, emptyList(), true)
    }
}
