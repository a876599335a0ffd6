/*
 * Extends ClientMessageReceiver with a mutable join link, client focus, reconnect notice, and
 * close plus suspending await.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import java.net.URI

interface JBClientConnectionHandle : ClientMessageReceiver {
  val currentJoinLink: URI

  suspend fun updateJoinLink(link: URI, reconnectIfConnected: Boolean)
  fun focusClient()

  suspend fun notifyReconnect()
  fun close()
  suspend fun awaitClose()
}
