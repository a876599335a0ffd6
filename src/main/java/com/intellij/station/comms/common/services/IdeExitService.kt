/*
 * Pairs the exit request and response types with their serializers under the "/exit" endpoint.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

object IdeExitService : KotlinServiceMetaInfo<IdeExitRequest, IdeExitResponse>(
  IdeExitRequest.serializer(),
  IdeExitResponse.serializer()
) {
  override val endpoint: String = "/exit"
}
