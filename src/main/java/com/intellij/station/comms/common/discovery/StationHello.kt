package com.intellij.station.comms.common.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The app's answer to an IDE's hello: the API and app versions, and the endpoints the app serves.
 */
@Serializable
@SerialName("station-hello")
data class StationHello(
  val apiVersion: String,
  val toolboxVersion: String,
  val endpoints: List<String>,
) : DiscoveryMessage
