package ralmeLor

import io.vertx.ext.web.RoutingContext

/**
 * T must be reified so the JSON in "param" can be parsed into T's runtime class.
 */
internal suspend inline fun <reified T> RalmeLor.registerAsyncGetRequestWithParam(
    context: RoutingContext,
    action: (T) -> Any?
) {
    val json = context.request().getParam("param")
    val result = action(__Gson.fromJson(json, T::class.java))
    // Null and Unit results are answered with an empty object
    SendResponse(context, if (result != null && result !is Unit) result else Any())
}
