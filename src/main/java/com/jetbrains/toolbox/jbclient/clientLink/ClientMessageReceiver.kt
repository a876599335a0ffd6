/*
 * Declares the callbacks for client-to-gateway messages and for connection or disconnection of a
 * sender.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage

interface ClientMessageReceiver {
  fun receive(message: ClientToGtwMessage)
  fun connected(sender: GatewayMessageSender)
  fun disconnected(sender: GatewayMessageSender)
}
