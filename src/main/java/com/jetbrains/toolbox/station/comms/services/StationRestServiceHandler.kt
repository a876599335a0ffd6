package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler

/**
 * A REST service that a connected IDE calls: the caller is found by the IDE id header of its request
 * (a request from no known IDE fails).
 */
abstract class StationRestServiceHandler<Request, Response>(private val discoveryService: DiscoveryService) :
  StationRestRequestHandler<Request, Response> {
  override suspend fun handle(request: Request, context: HttpContext): Response =
    handle(request, discoveryService.getIdeConnectionOrThrow(context))

  abstract suspend fun handle(request: Request, fromIde: IdeConnection): Response
}
