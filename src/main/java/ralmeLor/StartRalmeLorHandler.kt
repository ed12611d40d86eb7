package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext

import ralmeLor.settings.RalmeLorSettings

/**
 * Parses the request body as RalmeLorSettings; Unit is sent only after StartRalmeLor
 * returns.
 */
internal class StartRalmeLorHandler<E>(private val owner: RalmeLor, private val context: RoutingContext, private val diagnose: RalmeLor) : Handler<Buffer> {
    override fun handle(it: Buffer) {
        val request = owner.__Gson.fromJson(it.toString(), RalmeLorSettings::class.java)
        // If parsing or this call throws, no response is sent here.
        diagnose.StartRalmeLor(request)
        val result = Unit
        owner.SendResponse(context, result)
    }
}
