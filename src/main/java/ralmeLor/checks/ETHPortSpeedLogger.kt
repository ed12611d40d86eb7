/*
 * Logs every received line as Info and, for a line ending in "Mbits/sec", stores the number just
 * before that unit in the shared speed holder.
 */
package ralmeLor.checks

import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType
import kotlin.jvm.internal.Ref

private class ETHPortSpeedLogger(private val interactor: CheckInteractor, private val speed: Ref.DoubleRef ) : Function1<String, Unit> {
    override fun invoke(it: String) {
        interactor.AddLogRow(LogRow(it, LogType.Info))
        if (it.endsWith("Mbits/sec"))
            // For example, "... 940 Mbits/sec" yields 940.0.
            speed.element = it.split(' ', '\t', '\n').dropLast(1).last().toDouble()
    }
}
