package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.gateway.DevEnvironmentId

/**
 * Callback triggered on newly fetched project list
 */
interface RemoteProjectListUpdateListener {
  /**
   * Projects passed here belong to the given environment.
   */
  fun onProjectListUpdated(devEnvironmentId: DevEnvironmentId, projects: List<CachedProjectStub>)
}
