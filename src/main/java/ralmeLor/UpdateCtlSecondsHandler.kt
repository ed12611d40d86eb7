/*
 * Parses the body as UpdateCTLSeconds, passes it to diagnose.UpdateCTLSeconds, and replies with
 * Unit once that call returns.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext

import ralmeLor.clientDataModels.UpdateCTLSeconds

internal class UpdateCtlSecondsHandler<E>(private val owner: RalmeLor, private val context: RoutingContext, private val diagnose: RalmeLor) : Handler<Buffer> {
    /**
     * The reply always goes to the context given at construction, not to one taken from the
     * buffer.
     */
    override fun handle(it: Buffer) {
        val request = owner.__Gson.fromJson(it.toString(), UpdateCTLSeconds::class.java)
        diagnose.UpdateCTLSeconds(request)
        val result = Unit
        owner.SendResponse(context, result)
    }
}
