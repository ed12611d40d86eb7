/*
 * Vert.x body handler bound to one request: it parses the body as JSON with RalmeLor's Gson,
 * passes it to the action, and replies on that same context with the result or an empty Object.
 */
package ralmeLor

import com.google.gson.Gson
import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext

internal class PostRequestHandler(
	private val diagnose: RalmeLor,
	private val action: (jsonData: Any?) -> Any?,
	private val context: RoutingContext
) : Handler<Buffer> {

	override fun handle(body: Buffer) {
		val req = diagnose.__Gson.fromJson(body.toString(), Object::class.java)
		val result = action.invoke(req)
		val resp = result ?: Object()
		diagnose.SendResponse(context, resp)
	}

}
