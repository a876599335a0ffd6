/*
 * Supplies the path to serve and, per connection, a receiver, or null to refuse it.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import java.net.URI

interface WebsocketClientFactory {
  fun get(uri: URI, parameters: Map<String, List<String>>, outgoingMessages: WebsocketOutlet): WebsocketReceiver?
  val path: String
}
