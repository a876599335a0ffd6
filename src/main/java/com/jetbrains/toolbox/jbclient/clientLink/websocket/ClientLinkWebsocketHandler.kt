/*
 * Adapts one websocket to a ClientMessageReceiver in both directions. Incoming text frames are
 * decoded from JSON into ClientToGtwMessage and passed on. Outgoing GtwToClientMessage values are
 * encoded to JSON and written to the outlet. Connect and disconnect events hand the receiver this
 * handler as its GatewayMessageSender, so it can reply through send.
 */
package com.jetbrains.toolbox.jbclient.clientLink.websocket

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.jbclient.clientLink.ClientMessageReceiver
import com.jetbrains.toolbox.jbclient.clientLink.GatewayMessageSender
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver

internal class ClientLinkWebsocketHandler(private val outlet: WebsocketOutlet, private val receiver: ClientMessageReceiver) :
  GatewayMessageSender,
  WebsocketReceiver {
  override fun connected() {
    receiver.connected(this)
  }

  override fun receive(msg: String) {
    // If decoding throws, the receiver never sees the message.
    receiver.receive(jsonx.decodeFromString(ClientToGtwMessage.serializer(), msg))
  }

  override fun disconnected() {
    receiver.disconnected(this)
  }

  override fun send(message: GtwToClientMessage) {
    outlet.send(jsonx.encodeToString(GtwToClientMessage.serializer(), message))
  }
}
