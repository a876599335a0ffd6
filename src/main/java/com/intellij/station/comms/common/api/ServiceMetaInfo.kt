/*
 * Pairs an endpoint name with the codec for its messages.
 */
package com.intellij.station.comms.common.api

interface ServiceMetaInfo<Request, Response> {
  val endpoint: String
  
  val codec: Codec<Request, Response>
}
