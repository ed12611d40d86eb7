/*
 * Vert.x route handler that runs a parameterless action and sends its result, or an empty Object
 * when it is null, through RalmeLor.SendResponse.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.ext.web.RoutingContext

internal class GetRequestHandler<E>(
	private val action: () -> Any?,
	private val diagnose: RalmeLor
) : Handler<RoutingContext> {

	override fun handle(rc: RoutingContext) {
		val result = action.invoke()
		val req = result ?: Object()
		diagnose.SendResponse(rc, req)
	}

}
