/*
 * Binds the discovery service to the "/discovery" endpoint, with DiscoveryMessage serializing both
 * its requests and its responses.
 */
package com.intellij.station.comms.common.discovery

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

object DiscoveryMetaInfo:
  KotlinServiceMetaInfo<DiscoveryMessage, DiscoveryMessage>(DiscoveryMessage.serializer(), DiscoveryMessage.serializer()) {

  override val endpoint: String = "/discovery"
}
