package com.jetbrains.toolbox.project.devcontainers

import kotlinx.coroutines.flow.StateFlow

/**
 * Represents a single devcontainer-based project.
 */
public interface DevcontainerProject {

  /**
   * A unique identifier of the project that does not change.
   */
  public val id: String

  /** Project name that is suitable for displaying in the UI. */
  public val name: String

  /** Details about the project. */
  public val details: StateFlow<Details>
  /**
   * Sealed: a when over Details needs no else, and adding a variant breaks such exhaustive whens.
   */
  sealed interface Details {
    // Each field may be null on its own, so Retrieved can still lack the path, product code or
    // build number.
    data class Retrieved(
      val projectPath: String?, val productCode: String?, val buildNumber: String?
    ) : Details

    data object Unavailable : Details
    data object Unknown : Details
  }

  /**
   * The status of the devcontainer.
   */
  public val containerStatus: StateFlow<ContainerStatus>
  sealed interface ContainerStatus {
    data object Unavailable : ContainerStatus

    /**
     * The status has not been loaded yet.
     */
    data object Initial : ContainerStatus
    data object Running : ContainerStatus
    data object Stopped : ContainerStatus
  }

  public val toolboxAgentStatus: StateFlow<ToolboxAgentStatus>
  sealed interface ToolboxAgentStatus {
    data object Initial : ToolboxAgentStatus
    data object Deploying : ToolboxAgentStatus
    data object Stopped : ToolboxAgentStatus
    data object Running : ToolboxAgentStatus
  }

  /**
   * Launches the project.
   */
  public suspend fun launch()
}
