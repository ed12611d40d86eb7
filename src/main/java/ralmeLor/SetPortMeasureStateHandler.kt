/*
 * Decodes the body as a PortMeasure, applies it with diagnose.SetPortMeasureState, and answers the
 * stored context with Unit once that call returns.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext

import ralmeLor.clientDataModels.PortMeasure

internal class SetPortMeasureStateHandler<E>(private val owner: RalmeLor, private val context: RoutingContext, private val diagnose: RalmeLor) : Handler<Buffer> {
    override fun handle(it: Buffer) {
        // If parsing throws, the exception propagates before any response is sent.
        val request = owner.__Gson.fromJson(it.toString(), PortMeasure::class.java)
        diagnose.SetPortMeasureState(request)
        val result = Unit
        owner.SendResponse(context, result)
    }
}
