/*
 * Turns a body buffer into a DisplayCommand through the owner's Gson, passes it to
 * diagnose.DisplaySetText, and replies with Unit after that call returns.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext

import ralmeLor.clientDataModels.DisplayCommand

internal class DisplaySetTextHandler<E>(private val owner: RalmeLor, private val context: RoutingContext, private val diagnose: RalmeLor) : Handler<Buffer> {
    override fun handle(it: Buffer) {
        val request = owner.__Gson.fromJson(it.toString(), DisplayCommand::class.java)
        diagnose.DisplaySetText(request)
        val result = Unit
        owner.SendResponse(context, result)
    }
}
