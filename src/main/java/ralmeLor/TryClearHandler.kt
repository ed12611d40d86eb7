/*
 * Replies to a routed request with owner.octopus's TryClear result, sent through diagnose.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.ext.web.RoutingContext

internal class TryClearHandler<E>(private val diagnose: RalmeLor, private val owner: RalmeLor) : Handler<RoutingContext> {
    override fun handle(it: RoutingContext) {
        // A null octopus or a null result falls back to an empty object.
        val result = owner.octopus?.TryClear() ?: Any()
        diagnose.SendResponse(it, result)
    }
}
