package com.intellij.station.comms.common.recents

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RecentProjectsRequest {

  /**
   * Asks the station to open a project by its id.
   */
  @Serializable
  @SerialName("openProject")
  data class OpenProject(val id: String) : RecentProjectsRequest

  /**
   * Asks the station to cancel opening the specified project.
   */
  @Serializable
  @SerialName("cancelProjectOpening")
  data class CancelProjectOpening(val id: String) : RecentProjectsRequest

  /**
   * Asks the station to remove the specified project from the list of recent.
   */
  @Serializable
  @SerialName("hideProject")
  data class RemoveFromRecent(val id: String) : RecentProjectsRequest

  /**
   * Asks the station to perform an action for a specific project.
   */
  @Serializable
  @SerialName("invokeAction")
  data class InvokeAction(val id: String, val actionId: String) : RecentProjectsRequest
}
