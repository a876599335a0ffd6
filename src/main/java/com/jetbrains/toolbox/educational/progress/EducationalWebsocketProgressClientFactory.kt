/*
 * Serves websocket connections on the progress path, turning each one into a connection handle
 * keyed by its sessionId query parameter.
 */
package com.jetbrains.toolbox.educational.progress

import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver
import java.net.URI

class EducationalWebsocketProgressClientFactory(
    private val progressManager: EducationalProgressManager,
) : WebsocketClientFactory {

    override val path: String = "/educationalProgress"

    override fun get(uri: URI, queryParams: Map<String, List<String>>, outlet: WebsocketOutlet): WebsocketReceiver? {
        // Without a sessionId parameter no receiver is created; with several values only the first
        // is used.
        val sessionId = queryParams["sessionId"]?.firstOrNull() ?: return null
        // An empty value becomes SessionId.NULL, which the manager will not register.
        return EducationalProgressConnectionHandle(SessionId.from(sessionId), progressManager, outlet)
    }
}
