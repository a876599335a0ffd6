/*
 * Each IDE gets one websocket and one coroutine that reads its messages in arrival order. The
 * coroutine binds the IDE's hello to an IdeConnection that lasts as long as the socket and sends
 * that IDE's status reports to that connection. A finally block then tells DefaultDiscoveryService
 * that the IDE has left.
 */
package com.jetbrains.toolbox.station.comms.discovery

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The `/discovery` websocket: an IDE says hello (and is answered and listed as connected), then
 * reports its status; when the websocket closes, the IDE is gone.
 */
class DiscoveryHandler(private val discoveryService: DefaultDiscoveryService) : StationWebsocketRequestHandler<DiscoveryMessage, DiscoveryMessage> {
  /**
   * Ties this handler to discovery messages in both directions.
   */
  override val metaInfo: ServiceMetaInfo<DiscoveryMessage, DiscoveryMessage> = DiscoveryMetaInfo

  override fun connected(scope: CoroutineScope, client: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>, context: HttpContext) {
    scope.launch {
      // Null until a hello arrives. A second hello replaces it, so later statuses and the final
      // disconnect go to the newest connection.
      var connection: IdeConnection? = null
      try {
        // The loop returns only when incomingMessages stops yielding. An exception here goes
        // straight to the finally block.
        for (message in client.incomingMessages) {
          when (message) {
            is IdeHello -> connection = discoveryService.newIde(message) { client.send(it) }
            is IdeStatus -> connection?.let { discoveryService.ideStatusUpdate(it, message) }
              ?: Logger.warn("Status from an IDE that said no hello")
            else -> Logger.info("Unexpected discovery message: $message")
          }
        }
      } finally {
        // Runs on a normal end, on an error or on cancellation of the scope. Without a hello
        // nothing was listed, so nothing is removed.
        connection?.let { discoveryService.ideDisconnected(it) }
      }
    }
  }
}
