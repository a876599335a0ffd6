/*
 * For websocket endpoints: on connect, receives a scope, a typed client and the request context.
 */
package com.intellij.station.comms.common.api

import kotlinx.coroutines.CoroutineScope

interface StationWebsocketRequestHandler<Request, Response> : StationServiceRequestHandler<Request, Response> {
  fun connected(scope: CoroutineScope, client: TypedWebsocketClient<Request, Response>, context: HttpContext)

}
