package com.jetbrains.toolbox.webserver

import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import org.tinylog.kotlin.Logger

/**
 * The built-in web server. It listens on loopback only and hands each request to the registered
 * extensions in turn; the first answer wins, and a request that none answers gets 404.
 */
class Webserver(
    port: Int,
    private val extensions: List<WebserverExtension>,
) : NanoHTTPD(LOOPBACK, port) {

    override fun serve(session: IHTTPSession): Response =
        try {
            extensions.firstNotNullOfOrNull { it.tryProcessSession(session) }
                ?: newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: ${session.uri}")
        } catch (e: Exception) {
            Logger.error(e, "The built-in web server failed to answer ${session.method} ${session.uri}")
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.message ?: e.toString())
        }

    /** Starts listening; a port already taken is logged, and the app goes on without the server. */
    fun startOrLog(): Webserver = apply {
        try {
            start(SOCKET_READ_TIMEOUT, true)
            Logger.info("The built-in web server listens on $LOOPBACK:$listeningPort")
        } catch (e: IOException) {
            Logger.error(e, "The built-in web server could not start")
        }
    }

    companion object {
        const val LOOPBACK = "127.0.0.1"
    }
}
