package com.jetbrains.toolbox.project.devcontainers

import kotlinx.coroutines.flow.StateFlow

public interface DevcontainersManager {

  /**
   * The current state of the devcontainers environment.
   */
  public val state: StateFlow<State>

  public sealed interface State {
    /**
     * No devcontainers have been collected yet.
     */
    public data object Initial : State

    /**
     * The devcontainers' integration is unavailable.
     */
    public data object IntegrationUnavailable : State

    // The list may be empty; that still means collection finished, unlike Initial.
    public data class Collected(val devcontainers: List<DevcontainerProject>) : State

    // Only a message is kept, no exception.
    public data class Failure(val errorMessage: String) : State
  }
}
