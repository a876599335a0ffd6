/*
 * Holds one connected IDE's identity and address details, plus the set of endpoints it serves.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.discovery.IntellijToolInformation

data class IdeConnection(
  val connectionId: String,
  val productCode: String,
  val toolVersion: String,
  val pid: Long,
  val stationCommunicationAddress: String,
  private val knownEndpoints: Set<String>,
  val intelliJToolInformation: IntellijToolInformation?
) {
  fun supports(service: ServiceMetaInfo<*, *>): Boolean {
    // Exact, case-sensitive set membership on the endpoint string; an empty set makes every check
    // false.
    return service.endpoint in knownEndpoints
  }
}
