/*
 * The client side: sends a request described by its metadata and suspends until the response
 * arrives.
 */
package com.intellij.station.comms.common.api

interface StationServicesClient {
  suspend fun <Request, Response> request(
    metaInfo: ServiceMetaInfo<Request, Response>,
    request: Request,
  ): Response
}
