package ralmeLor.progress.log

public open class LogContainer
{
    // Guards __FullLog; every read and write of the list takes this lock.
    private val __Lock = Any()
    private val __FullLog = mutableListOf<LogRow>()
    
    // Returns a copy, so callers can iterate without holding the lock while rows are added.
    protected val fullLog: List<LogRow>
        get() { synchronized(this.__Lock) { return this.__FullLog.toList() } }
    
    
    // Returns the number of rows in the log
    public val rowCount: Int
        get() { synchronized(this.__Lock) { return this.__FullLog.size } }
    
    
    // Rows carry no id, so a parent is matched by message, time and type; rows alike in all three
    // cannot be told apart.
    private fun LogRow.IsSameMetadata(p_Other: LogRow): Boolean =
        this.Message == p_Other.Message && this.Time == p_Other.Time && this.Type == p_Other.Type
    
    
    // Returns all sub log items in the order of their parent log items.
    // Sub-logs of sub-logs are also included.
    // But as they follow the parent sub-log in the list, they are not children on UI level.
    protected fun GetSubLogItems(): List<LogRowWithSubItems>
    {
        val s_AllSubLogItems = mutableListOf<LogRowWithSubItems>()
        
        for (s_SubItem in this.fullLog.filterIsInstance<LogRowWithSubItems>())
        {
            s_AllSubLogItems.add(s_SubItem)
            s_AllSubLogItems.addAll(s_SubItem.subLogContainer.GetSubLogItems())
        }
        
        return s_AllSubLogItems
    }
    
    
    public fun AddRow(row: LogRow)
    {
        synchronized(this.__Lock) {
            this.__FullLog.add(row)
        }
    }
    
    
    public fun GetRow(index: Int): LogRow =
        synchronized(this.__Lock) { this.__FullLog[index] }
    
    
    public fun GetSubLog(parentLogRow: LogRow, startIndex: Int): SubLogData
    {
        // The first match wins; with no match, the empty completed default is returned.
        val s_SubLogItem = this.GetSubLogItems().firstOrNull { it.IsSameMetadata(parentLogRow) }
        return s_SubLogItem?.GetSubLogData(startIndex) ?: SubLogData.default
    }
    
    
    // Returns a list of all log rows starting from the given index
    public fun GetRows(startIndex: Int): List<LogRow> =
        this.fullLog.let { it.subList(startIndex, it.size) }
    
    
    public fun AddRows(rows: List<LogRow>)
    {
        // One lock for the whole batch keeps these rows together, with no rows from other threads
        // between them.
        synchronized(this.__Lock) {
            for (s_LogRow in rows)
            {
                this.__FullLog.add(s_LogRow)
            }
        }
    }
}
