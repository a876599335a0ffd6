/*
 * Discovery message carrying an IDE's identity, product code, version, process id, station socket
 * address and known endpoints.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "ide-hello" identifies this subtype when a DiscoveryMessage is serialized polymorphically, and
 * intelliJToolInformation may be omitted because it defaults to null.
 */
@Serializable
@SerialName("ide-hello")
data class IdeHello(
  private val helloVersion: String,
  val ideId: String,
  val productCode: String,
  val version: String,
  val pid: Long,
  val stationSocketAddress: String,
  val knownEndpoints: List<String>,
  val intelliJToolInformation: IntellijToolInformation? = null
) : DiscoveryMessage
