/*
 * Pairs protocol-handler request and response serializers with the "/protocolHandler" endpoint
 * path.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

object IdeProtocolHandlerService : KotlinServiceMetaInfo<IdeProtocolHandlerRequest, IdeProtocolHandlerResponse>(
  IdeProtocolHandlerRequest.serializer(),
  IdeProtocolHandlerResponse.serializer()
) {
  /**
   * A getter returns this path on each read; no backing field stores it.
   */
  override val endpoint: String
    get() = "/protocolHandler"
}
