/*
 * A typed view of a websocket: its observable connection state, a channel of received messages,
 * and suspending send and close.
 */
package com.intellij.station.comms.common.api

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow

interface TypedWebsocketClient<ReceiveType, SendType> {
  val isConnected: StateFlow<Boolean>

  val incomingMessages: ReceiveChannel<ReceiveType>

  suspend fun send(message: SendType)

  suspend fun close()
}
