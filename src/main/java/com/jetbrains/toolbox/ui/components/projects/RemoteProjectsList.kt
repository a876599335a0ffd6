package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel

/**
 * The projects of a remote environment, as its Projects tab lists them. A link that leads to one
 * project passes it as [highlightedProject]; the list is shown whole, without a filter.
 */
@Composable
fun RemoteProjectsList(projectListViewModel: ProjectListViewModel, highlightedProject: HighlightedProject?) {
    ProjectsList(projectListViewModel, showNoProjectsBody = highlightedProject == null)
}
