/*
 * Holds what the projects tab needs and, when invoked as a composable, draws the project list
 * inside an Island with no padding. Arguments go positionally to ProjectsListTabContent, so their
 * order must line up with its parameters.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.animations.HighlightTarget

/**
 * isLoading is a plain Boolean, not State, so a different value needs a new instance to reach the
 * list.
 */
private class ProjectsTabLambda(
    private val projectListViewModel: ProjectListViewModel,
    private val highlightedElement: MutableState<HighlightTarget?>,
    private val isLoading: Boolean,
    private val projects: State<ProjectListViewState>,
    private val toolsList: State<ToolsListViewModel>,
    private val progressStatus: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // PaddingValues() with no arguments is zero on every side, so the content fills the
        // Island.
        Island(
            padding = PaddingValues()
        ) {
            ProjectsListTabContent(
                projectListViewModel,
                highlightedElement,
                isLoading,
                projects,
                toolsList,
                progressStatus,
            )
        }
    }
}
