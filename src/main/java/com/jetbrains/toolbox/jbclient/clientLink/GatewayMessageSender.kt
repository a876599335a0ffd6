/*
 * Sends gateway-to-client messages; each connected callback in ClientMessageReceiver receives one
 * of these.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.intellij.remoteDev.thinClientLink.GtwToClientMessage

interface GatewayMessageSender {
  fun send(message: GtwToClientMessage)
}
