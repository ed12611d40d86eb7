package ralmeLor.clientDataModels

import ralmeLor.progress.log.LogRow

/**
 * Data class, so equality and hashing cover both startIndex and parentRow.
 */
data class GetSubLogDataParams constructor(val startIndex: Int, val parentRow: LogRow)
