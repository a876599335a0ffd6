/*
 * Sealed base of all handlers; unless overridden, accept admits every context.
 */
package com.intellij.station.comms.common.api

sealed interface StationServiceRequestHandler<Request, Response> {
  val metaInfo: ServiceMetaInfo<Request, Response>

  fun accept(context: HttpContext): Boolean = true
}
