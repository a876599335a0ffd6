/*
 * Renders one remote environment as an island with a clickable header and, below it, either the
 * environment's project list or install-tool content. The environment's actions, the project list
 * view model's state and the installed tools are collected as Compose state, so the item
 * recomposes when any of them changes. A connection status derived from the environment and agent
 * states decides both whether the header gets the active test tag and whether the install-tool
 * content is shown. A right click on the header only sets a shared boolean, which is handed to
 * EnvironmentItemContent together with the other collected state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Island for one remote environment: a clickable header (right click opens its context menu),
// followed by the environment's projects, or by fade-in content while it is active and has none.
@Composable
internal fun EnvironmentItem(
    environment: RemoteEnvironmentViewState,
    projectListViewModel: ProjectListViewModel,
    toolListViewModel: StateFlow<ToolsListViewModel?>?,
    modifier: Modifier = Modifier,
    onClick: (GatewayEnvironmentTab?, HighlightTarget?) -> Unit,
    onShowMoreInfo: () -> Unit,
    onShowTroubleshootingTab: () -> Unit = {},
) {
    val i18n = LocalI18n.current
    // The flag is created here, above the header, so the secondary-click handler on the header
    // modifier and EnvironmentItemContent use the same state; remember keeps it across
    // recompositions.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val actions = environment.actions.collectAsState()
    val projectListState by projectListViewModel.state.collectAsState()
    // While the tools are still loading, the list is empty, so the header never sees a partial
    // or missing value.
    val installedToolsFlow = toolListViewModel?.flatMapState { model ->
        model?.installed?.mapState { it.tools } ?: SingleStateFlow(emptyList())
    }
    // When no tools view model flow is passed at all, a constant empty flow still gives
    // collectAsState a source; the State object, not its current value, is passed down to the
    // header content.
    val installedTools = (installedToolsFlow ?: SingleStateFlow(emptyList())).collectAsState()

    Island {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val environmentStatus = getConnectionStatus(environment.environmentState, environment.agentState)

            // The caller's modifier goes on this header row, not on the Island. Because clickable
            // comes before padding, the padded area also takes a primary click, which calls
            // onClick with no tab and no highlight target.
            VerticalZebra(
                0.25.unit,
                modifier = modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = LocalIndication.current,
                    ) { onClick(null, null) }
                    .padding(1.unit, 0.5.unit, 0.5.unit, 0.5.unit)
                    .onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) {
                        // Only the secondary mouse button matches this handler, and it does
                        // nothing but raise the context-menu flag.
                        contextMenuExpandedState.value = true
                    }.then(if (environmentStatus.isActive) Modifier.testTag("Environment.Active") else Modifier)
                    .cursor(PointerIcon.Hand)
            ) {
                // The header content gets the callbacks, the collected actions and tools, and the
                // menu flag, so it can render and dismiss the menu itself.
                EnvironmentItemContent(
                    environment,
                    environmentStatus,
                    onClick,
                    actions,
                    onShowMoreInfo,
                    onShowTroubleshootingTab,
                    i18n,
                    contextMenuExpandedState,
                    installedTools,
                )
            }

            // The branch depends only on whether the collected project state yields any
            // environment projects: an empty list shows install-tool content, anything else shows
            // a separator followed by the projects.
            if (projectListState.environmentViewProjects().isEmpty()) {
                // The status is recomputed from the same two states as the header's, so the fade
                // follows the same active check that sets the test tag.
                val status = getConnectionStatus(environment.environmentState, environment.agentState)
                // While active the content expands in vertically; when the environment stops being
                // active it shrinks away instead of disappearing at once.
                FadeInOut(
                    visible = status.isActive,
                    enter = defaultVerticalExpandTransition,
                    exit = defaultVerticalShrinkTransition,
                    content = EnvironmentItemInstallToolContent(i18n, onClick),
                )
            } else {
                ViewSeparator(PaddingValues(0.unit, 0.75.unit))

                // The projects view receives the view model itself rather than the already
                // collected state.
                EnvironmentProjects(environment, projectListViewModel)
            }
        }
    }
}
