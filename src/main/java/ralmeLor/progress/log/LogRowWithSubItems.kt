package ralmeLor.progress.log

// LogRow containing its own set of sub-items
public class LogRowWithSubItems(title: String,
                                public val subLogContainer: SubLogContainer):
    LogRow(title, LogType.WithSubLog)
{
    /**
     * Delegates to its own container; startIndex counts rows of the sub-log, not of the parent
     * log.
     */
    public fun GetSubLogData(startIndex: Int): SubLogData =
        this.subLogContainer.GetSubLogData(startIndex)
}
