/*
 * Parses the body as a ReadSectorModel, asks diagnose.ReadSector for a result, and sends it on the
 * stored context.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext

import ralmeLor.clientDataModels.ReadSectorModel

internal class ReadSectorHandler<E>(private val owner: RalmeLor, private val context: RoutingContext, private val diagnose: RalmeLor) : Handler<Buffer> {
    override fun handle(it: Buffer) {
        val request = owner.__Gson.fromJson(it.toString(), ReadSectorModel::class.java)
        // A null result is sent as an empty object.
        val result: Any = diagnose.ReadSector(request) ?: Any()
        owner.SendResponse(context, result)
    }
}
