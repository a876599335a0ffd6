/*
 * Shows up to four projects of one remote environment, taken from the project list model's state,
 * which is collected as Compose state so the rows recompose when projects change or start opening.
 * Each row's click records a statistic and then opens the project through the model, using a
 * coroutine scope tied to this composable. When the environment has more projects than are shown,
 * a link below the rows navigates to the environment's screen with its Projects tab selected.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.defaultItemVerticalPadding
import com.jetbrains.toolbox.ui.components.projects.Project
import com.jetbrains.toolbox.ui.components.projects.openProjectWithErrorHandling
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

// Lists the projects of one remote environment with a "show more" link.
@Composable
internal fun EnvironmentProjects(environment: RemoteEnvironmentViewState, model: ProjectListViewModel) {
    val i18n = LocalI18n.current
    // This scope is cancelled when the composable leaves composition, and it is the scope handed
    // to openProjectWithErrorHandling.
    val scope = rememberCoroutineScope()
    val projectsState by model.state.collectAsState()
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current

    // Show max 4 projects for each environment, and the remaining projects count
    val projects = projectsState.environmentViewProjects().take(4)
    // This value is zero or negative when there are four or fewer projects, for example 3 projects
    // gives -1, and the link below then stays hidden.
    val remainingItemsCount = projectsState.environmentViewProjects().size - 4

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        projects.forEach { project ->
            key(project.projectId) {
                // This is true while the project's id is in the model's currently-opening
                // collection, so the row can show that it is being opened.
                val isCurrentlyOpeningProject = project.projectId in
                        projectsState.currentlyOpening
                Project(model = model, project = project, opening = isCurrentlyOpeningProject,

                        onClick = remember(statisticsManager, environment, project, model, scope) {
                            {
                                // The click statistic is sent for the environment id before the
                                // open is started.
                                sendProjectClickEvent(statisticsManager, environment.id, project)
                                openProjectWithErrorHandling(model, project, scope)
                            }
                        },
                        itemContentPaddings = PaddingValues(3.unit, defaultItemVerticalPadding, 0.5.unit, defaultItemVerticalPadding),
                        titleContent = { name ->
                            ItemTitle(name,
                                      color = if (project.deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified
                            )
                        })
            }
        }

        // The link appears only when the environment has more than four projects, for example 7
        // projects gives "Show 3 more".
        if (remainingItemsCount > 0) {
            Row(
                Modifier
                    .padding(start = 3.unit, top = 0.5.unit, end = 0.5.unit, bottom = 0.5.unit),
                Arrangement.Start,
                Alignment.Top
            ) {
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.body2
                ) {
                    Link(text = i18n.tr("Show {{number}} more on environment page", "number" to remainingItemsCount.toString()), onClick = remember(navigator, environment) {
                        {
                            // The link opens the environment screen with its Projects tab
                            // selected, where the full project list can be seen.
                            navigator.navigate(
                                Screen.GatewayEnvironment(
                                    devEnvironmentId = environment.id,
                                    initialSelectedTab = GatewayEnvironmentTab.Projects,
                                )
                            )
                        }
                    })
                }
            }
        }
    }
}
