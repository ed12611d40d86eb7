/*
 * Wraps a client dialog's suspend answer source and close action, caching the first answer in a
 * CompletableDeferred so that later WaitAnswer calls return it without asking the client again.
 */
package ralmeLor.progress.dialog

import coroutines.IOContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class ClientDialog(
    private val __WaitAnswer: suspend () -> DialogAnswer,
    private val __Close: () -> Unit
) {
    private val __Answer = CompletableDeferred<DialogAnswer>()
    suspend fun WaitAnswer(): DialogAnswer {
        if (__Answer.isCompleted) return __Answer.getCompleted()
        val newAnswer: DialogAnswer = __WaitAnswer.invoke()
        __Answer.complete(newAnswer)
        return __Answer.getCompleted()
    }
    val answer: Deferred<DialogAnswer>
    get()
    {
        // Each read of answer starts a new coroutine on IOContext that awaits WaitAnswer.
        return GlobalScope.async(IOContext) { return@async WaitAnswer() }
    }

    fun Close() = __Close.invoke()
}
