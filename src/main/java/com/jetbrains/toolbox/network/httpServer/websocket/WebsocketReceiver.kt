/*
 * Callbacks for one connection: its opening, each text message and its closing.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

interface WebsocketReceiver {
  fun receive(msg: String)
  fun connected()
  fun disconnected()
}
