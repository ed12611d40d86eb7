/*
 * Turns the body into a PortPower, hands it to diagnose.SetPortPower, and replies with Unit on the
 * stored context after that call returns.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext

import ralmeLor.clientDataModels.PortPower

internal class SetPortPowerHandler<E>(private val owner: RalmeLor, private val context: RoutingContext, private val diagnose: RalmeLor) : Handler<Buffer> {
    override fun handle(it: Buffer) {
        val request = owner.__Gson.fromJson(it.toString(), PortPower::class.java)
        diagnose.SetPortPower(request)
        val result = Unit
        owner.SendResponse(context, result)
    }
}
