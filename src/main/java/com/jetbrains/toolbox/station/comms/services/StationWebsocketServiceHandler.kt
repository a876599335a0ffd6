/*
 * Bridges websocket connections to IDE-aware subclasses: on connect, a coroutine launched in the
 * client's scope finds the IDE connection for the HTTP context, then passes the client and that
 * IDE to the abstract overload.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal abstract class StationWebsocketServiceHandler<Request, Response : Any>(private val discoveryService: DiscoveryService) :
  StationWebsocketRequestHandler<Request, Response> {

  override fun connected(
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<Request, Response>,
    context: HttpContext
  ) {
    clientScope.launch {
      // If this throws, the coroutine ends before the overload runs.
      val ide = discoveryService.getIdeConnectionOrThrow(context)
      connected(clientScope, client, ide)
    }
  }

  abstract fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<Request, Response>, ide: IdeConnection)
}
