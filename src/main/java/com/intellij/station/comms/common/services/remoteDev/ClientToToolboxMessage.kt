package com.intellij.station.comms.common.services.remoteDev

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subtype's SerialName is the serialized type name, so renaming one changes the wire format
 * both sides must share.
 */
@Serializable
sealed interface ClientToToolboxMessage {
  @Serializable
  @SerialName("connect")
  data class ConnectionRequest(val pluginId: String, val environmentId: String, val targetIde: String) : ClientToToolboxMessage

  /**
   * Requests a link refresh.
   */
  @Serializable
  @SerialName("linkRefresh")
  data object LinkRefreshRequest : ClientToToolboxMessage

  /**
   * Requests execution of a problem fix with the given uid and action.
   */
  @Serializable
  @SerialName("problemSolveAction")
  data class ProblemFixExecute(val uid: Long, val action: Int) : ClientToToolboxMessage
}
