package ralmeLor

import io.vertx.ext.web.RoutingContext

import ralmeLor.common.NameId

/**
 * Reads a PortId as JSON from the "param" query value and runs IdentifyDevice on it.
 */
private suspend fun RalmeLor.handleIdentifyDeviceRequest(context: RoutingContext, diagnose: RalmeLor) {
    val json = context.request().getParam("param")
    val request = __Gson.fromJson(json, NameId.PortId::class.java)
    val result = diagnose.IdentifyDevice(request)
    // Null and Unit results are answered with an empty object
    SendResponse(context, if (result != null && (result as Any) !is Unit) result else Any())
}
