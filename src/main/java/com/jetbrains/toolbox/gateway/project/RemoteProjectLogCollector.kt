/*
 * Collects log archives for a project of one dev environment without blocking the caller. The work
 * runs in the given coroutine scope, so collectLogs returns before collection finishes.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoteProjectLogCollector(
  private val devEnvironmentId: DevEnvironmentId,
  private val projectManager: ProjectManager,
  private val logArchiveCollector: RemoteDevLogArchiveCollector,
  private val coroutineScope: CoroutineScope,
) : ProjectLogCollector {
  override fun collectLogs(projectId: ProjectId) {
    coroutineScope.launch {
      // The first RemoteToolLaunchMethod in the sorted order supplies the channel. If there is
      // none, null is passed and the archive collector receives no remote channel.
      val remoteChannelId = projectManager.state.value
        .sortedLaunchMethods(projectId)
        .filterIsInstance<RemoteToolLaunchMethod>()
        .firstOrNull()
        ?.remoteChannelId

      logArchiveCollector.collectAllLogs(devEnvironmentId, remoteChannelId)
    }
  }
}
