package ralmeLor.clientDataModels

import ralmeLor.progress.log.LogRow

/**
 * Data class, so equality and hashing cover both StartIndex and ParentRow.
 */
data class GetSubLogDataParams constructor(val StartIndex: Int, val ParentRow: LogRow)
