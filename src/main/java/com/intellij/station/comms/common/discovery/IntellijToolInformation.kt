package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

/**
 * What an IDE of the IntelliJ family tells about itself in its hello: where it is installed, and
 * the port and token of its built-in server, through which the app notifies it.
 */
@Serializable
data class IntellijToolInformation(
  val installationDirectory: String? = null,
  val builtInServerPort: Int,
  val toolboxNotificationToken: String,
)
