/*
 * Logs each received line as an Info row and returns the same string unchanged to the caller.
 */
package ralmeLor.checks

import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType

private class ETHPortTextLogger(private val interactor: CheckInteractor) : Function1<String, String> {
    override fun invoke(it: String): String {
        interactor.AddLogRow(LogRow(it, LogType.Info))
        return it
    }
}
