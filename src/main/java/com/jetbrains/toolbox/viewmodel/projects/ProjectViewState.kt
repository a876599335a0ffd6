/*
 * Shared read-only shape of a project row, so list and recents screens render projects alike;
 * RecentProjectsState.Project implements it.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

interface ProjectViewState {
    val name: String
    val location: String
    val deleted: Boolean
    val status: ProjectStatus
    val iconData: ProjectIconData
    val launchMethods: List<LaunchMethodViewState>
    val toolDescription: InstalledToolViewState.ToolDescriptionViewState?
}
