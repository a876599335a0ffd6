/*
 * Defines the messages of a recent-projects exchange: a full project list, or one of three
 * open-attempt outcomes keyed by a project id string. The sealed interface lets
 * kotlinx.serialization encode each variant polymorphically, with its SerialName as the
 * discriminator value. Nested data classes are payload shapes shared across variants.
 */
package com.intellij.station.comms.common.recents

import com.intellij.station.comms.common.utils.Image
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RecentProjectsResponse {
  @Serializable
  @SerialName("recentProjects")
  data class RecentProjects(
    val projects: List<RecentProject>
  ) : RecentProjectsResponse

  @Serializable
  @SerialName("openProjectError")
  data class OpenProjectError(
    val id: String,
    val message: String,
    val logMessage: String,
    val actions: List<Action> = emptyList()
  ) : RecentProjectsResponse

  @Serializable
  @SerialName("openProjectInProgress")
  data class OpenProjectInProgress(
    val id: String,
  ) : RecentProjectsResponse

  @Serializable
  @SerialName("openProjectSucceeded")
  data class OpenProjectSucceeded(
    val id: String,
  ) : RecentProjectsResponse

  /**
   * Does not implement the interface, so it needs no SerialName and is serialized only as a list
   * element.
   */
  @Serializable
  data class RecentProject(
    val id: String,
    val displayName: String,
    val projectPath: String?,
    val providerName: String?,
    val providerPath: String?,
    val branchName: String?,
    val ideBuild: String?,
    val icon: ProjectIcon?,
    val providerIcon: Image?,
    val activationTimestamp: Long?,
    val connectionData: ConnectionData?,
    val isProjectOpened: Boolean = false,
    val hostStatus: HostStatus? = null,
    val additionalActions: List<Action> = emptyList()
  )

  @Serializable
  data class ConnectionData(val pluginId: String, val environmentId: String, val targetIde: String)

  @Serializable
  data class ProjectIcon(val dark: Image?, val light: Image?)

  @Serializable
  data class HostStatus(
    val canOpenProject: Boolean,
    val statusText: String?,
    val progressText: String?
  )

  /**
   * Omitted icon and isRepeatable decode to null and false.
   */
  @Serializable
  data class Action(
    val actionId: String,
    val text: String,
    val icon: ProjectIcon? = null,
    val isRepeatable: Boolean = false
  )

  companion object {
    /**
     * The id is "separator" and the text is empty; data-class equality lets code spot it by
     * comparing with this constant.
     */
    val SEPARATOR_ACTION = Action("separator", "")
  }
}
