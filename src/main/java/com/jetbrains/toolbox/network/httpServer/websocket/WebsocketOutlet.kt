/*
 * Lets a receiver send text frames back to its connected client.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

interface WebsocketOutlet {
  fun send(msg: String)
}
