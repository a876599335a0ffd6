/*
 * Recent projects view model: exposes screen state as a flow, adds per-project hiding, and
 * inherits launching from SafeProjectLauncher.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import kotlinx.coroutines.flow.StateFlow

interface RecentsViewModel : SafeProjectLauncher {
    val state: StateFlow<RecentProjectsState>
    fun markHidden(projectId: ProjectId, hidden: Boolean)
}
