/*
 * One row in the project list. Besides the shared ProjectViewState fields it carries the project
 * id, the favourite flag that decides which list holds the row, and the per-row actions offered
 * for it.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

data class FileSystemProjectViewState(
  val projectId: ProjectId,
  override val name: String,
  override val location: String,
  override val deleted: Boolean,
  override val status: ProjectStatus,
  override val iconData: ProjectIconData,
  val favorite: Boolean,
  val actions: List<ProjectAction>,
  override val launchMethods: List<LaunchMethodViewState>,
  override val toolDescription: InstalledToolViewState.ToolDescriptionViewState?
) : ProjectViewState
