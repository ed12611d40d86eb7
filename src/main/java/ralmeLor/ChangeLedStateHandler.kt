/*
 * Decodes a request body into a Led, hands it to diagnose.ChangeLedState, and then answers the
 * stored routing context with Unit once that call returns.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext

import ralmeLor.clientDataModels.Led

internal class ChangeLedStateHandler<E>(private val owner: RalmeLor, private val context: RoutingContext, private val diagnose: RalmeLor) : Handler<Buffer> {
    override fun handle(it: Buffer) {
        val request = owner.__Gson.fromJson(it.toString(), Led::class.java)
        diagnose.ChangeLedState(request)
        val result = Unit
        owner.SendResponse(context, result)
    }
}
