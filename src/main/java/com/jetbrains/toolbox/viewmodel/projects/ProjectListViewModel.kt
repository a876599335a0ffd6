/*
 * Project list contract: a state flow plus writes for favourite and hidden flags keyed by project
 * id, with log collection and launching inherited.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

interface ProjectListViewModel : ProjectLogCollector, SafeProjectLauncher {

  val state: StateFlow<ProjectListViewState>

  fun markFavorite(projectId: ProjectId, favorite: Boolean)

  fun markHidden(projectId: ProjectId, hidden: Boolean)
}
