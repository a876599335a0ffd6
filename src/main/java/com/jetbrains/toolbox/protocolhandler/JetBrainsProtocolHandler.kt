/*
 * Parses an activation URL and drops it unless its scheme is jetbrains. Otherwise it is passed to
 * the first registered handler whose canHandle accepts it, so list order decides ties.
 */
package com.jetbrains.toolbox.protocolhandler

import java.net.URI
import org.tinylog.kotlin.Logger

class JetBrainsProtocolHandler(private val protocolHandlers: List<ProtocolHandler>) {

    suspend fun handle(protocolUrl: String) {
        val uri: URI
        // A malformed string is logged and dropped rather than letting the exception propagate.
        try {
            uri = URI(protocolUrl)
        } catch (t: Throwable) {
            Logger.warn(t, "Incorrect activation URL")
            return
        }

        if (uri.scheme != "jetbrains") {
            Logger.info("Unknown protocol scheme: ${uri.scheme}")
            return
        }

        val handler = protocolHandlers.firstOrNull { it.canHandle(uri) }
        if (handler == null) {
            Logger.error("Cannot handle URL: $protocolUrl")
            return
        }

        handler.handle(uri)
    }
}
