/*
 * Accepts client-link websocket connections and binds each one to a connection handle already
 * known to the handle manager. The uid query parameter selects the handle. Returning null rejects
 * the connection when the uid is missing or unknown. Otherwise a ClientLinkWebsocketHandler joins
 * the socket outlet to the handle.
 */
package com.jetbrains.toolbox.jbclient.clientLink.websocket

import com.jetbrains.toolbox.jbclient.clientLink.ClientMessageReceiver
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver
import org.tinylog.kotlin.Logger
import java.net.URI

internal class ClientLinkWebsocketClientFactory(private val handleManager: JBClientConnectionHandleManager) :
  WebsocketClientFactory {
  override val path = "/gateway/clientLink"
  override fun get(uri: URI, queryParams: Map<String, List<String>>, outlet: WebsocketOutlet): WebsocketReceiver? {
    Logger.info("Got connection from client on uri: $uri")
    // Only the first uid value is used, so with ?uid=a&uid=b the lookup uses "a".
    val uid = queryParams["uid"]?.firstOrNull()
    if (uid == null) {
      Logger.warn("Client connected without uid.")
      return null
    }
    val handle = handleManager.getConnectionHandle(uid)
    if (handle == null) {
      Logger.warn("Client connected with unknown uid")
      return null
    }
    // The handle must also implement ClientMessageReceiver, or this cast throws.
    return ClientLinkWebsocketHandler(outlet, handle as ClientMessageReceiver)
  }
}
