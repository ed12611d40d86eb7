/*
 * Holds a list of log rows as a single object.
 */
package ralmeLor.clientDataModels

import ralmeLor.progress.log.LogRow

class LogData constructor(val LogItems: List<LogRow>)
