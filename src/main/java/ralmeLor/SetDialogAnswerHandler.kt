/*
 * Reads the body as a DialogAnswer, passes it to diagnose.SetDialogAnswer, and replies on the
 * stored context with what that call returns.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext

import ralmeLor.progress.dialog.DialogAnswer

internal class SetDialogAnswerHandler<E>(private val owner: RalmeLor, private val context: RoutingContext, private val diagnose: RalmeLor) : Handler<Buffer> {
    override fun handle(it: Buffer) {
        val request = owner.__Gson.fromJson(it.toString(), DialogAnswer::class.java)
        // A null result is sent as an empty object.
        val result: Any = diagnose.SetDialogAnswer(request) ?: Any()
        owner.SendResponse(context, result)
    }
}
