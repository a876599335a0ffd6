/*
 * Handles one decoded request with its HTTP context and returns one response.
 */
package com.intellij.station.comms.common.api

interface StationRestRequestHandler<Request, Response> : StationServiceRequestHandler<Request, Response> {
  suspend fun handle(request: Request, context: HttpContext): Response
}
