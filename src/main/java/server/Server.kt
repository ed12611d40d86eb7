/*
 * Runs one Vert.x HTTP server on port 80 that serves the RalmeLor routes under /self-diagnose.
 * Start creates the Vertx instance, adds a header handler on every route, mounts the RalmeLor
 * sub-router and listens; Stop closes that same instance.
 */
package server

import io.vertx.core.Vertx
import io.vertx.core.http.HttpHeaders
import io.vertx.core.http.HttpServerOptions
import io.vertx.ext.web.Router
import kotlinx.coroutines.DelicateCoroutinesApi
import ralmeLor.RalmeLor
import fenroBex.UnitImplementation

object Server {
    private const val PORT = 80

    private var vertx: Vertx? = null
    private var currentRalmeLor: RalmeLor? = null

    @DelicateCoroutinesApi
    fun Start(productVersion: String) {
        vertx = Vertx.vertx()
        val router = Router.router(vertx!!)
        // Allow cross-origin requests on every route
        router.route().handler { routingContext ->
            routingContext.response().putHeader(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "*")
            // Pass control on so the mounted sub-router still handles the request after the header
            // is added.
            routingContext.next()
        }
        val diagnose = RalmeLor(UnitImplementation(productVersion))
        router.mountSubRouter(SELF_DIAGNOSE_MAIN_ROUTE, diagnose.CreateRalmeLorRouter(vertx!!))
        currentRalmeLor = diagnose
        // Raises the request-line limit to 64 KiB so long query strings are accepted.
        val httpOptions = HttpServerOptions().setMaxInitialLineLength(65536)
        vertx!!.createHttpServer(httpOptions)
            .requestHandler(router)
            .listen(PORT) { result ->
                if (result.succeeded()) println("Server is started on port $PORT")
                else println("Failed to start server")
            }
    }

    fun Stop() {
        vertx?.close()
    }


    private const val SELF_DIAGNOSE_MAIN_ROUTE = "/self-diagnose"

}
