/*
 * Sends the result of owner.octopus's HddAllPorts call through diagnose.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.ext.web.RoutingContext

internal class HddAllPortsHandler<E>(private val diagnose: RalmeLor, private val owner: RalmeLor) : Handler<RoutingContext> {
    override fun handle(it: RoutingContext) {
        // When octopus or its result is null, an empty object is sent instead.
        val result = owner.octopus?.HddAllPorts() ?: Any()
        diagnose.SendResponse(it, result)
    }
}
