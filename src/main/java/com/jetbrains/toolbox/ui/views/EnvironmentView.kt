/*
 * Builds one environment's page for the screen's environment id. The environment and project-list
 * view models are remembered per id. When no project list exists, the page navigates back and
 * composes nothing. Otherwise the environment state is collected so the title and background
 * follow it. All models, plus the screen's selected tab and highlighted element, are passed to the
 * page content inside GatewayView.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.components.layout.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.CoroutineScope

/**
 * A remote environment's page: its state and actions, then its tools, projects and settings tabs,
 * from the environment's own view models. The title renames the environment where it allows that.
 */
@Composable
internal fun EnvironmentView(
    screen: Screen.GatewayEnvironment,
    environmentManager: EnvironmentViewManager,
    ui: ToolboxUi,
    navigator: Navigator,
    uiCoroutineScope: CoroutineScope,
) {
    val id = screen.devEnvironmentId
    // remember(id) reuses one view model across recompositions and makes a new one only when the
    // id changes. A different uiCoroutineScope alone does not recreate it.
    val environmentViewModel = remember(id) { ui.providerViewManager.environmentView(id, uiCoroutineScope) }
    val projectListViewModel = remember(id) { ui.projectViewManager.remoteProjectList(id) }
    // With no project list, this returns right after navigating back. The settings and self-update
    // models are then not created on this pass.
    if (projectListViewModel == null) {
        navigator.back()
        return
    }
    // Keyed on environmentManager rather than id, so these two models stay the same when only the
    // environment id changes.
    val settings = remember(environmentManager) { environmentManager.getSettingsViewModel(uiCoroutineScope) }
    val selfUpdates = remember(environmentManager) { environmentManager.getSelfUpdateViewModel(uiCoroutineScope) }
    // Read through .value in both the title and the background, so each state change recomposes
    // the GatewayView.
    val environmentState = environmentViewModel.state.collectAsState()
    GatewayView(
        viewTitle = ViewTitle(notr(environmentState.value.name), onTitleChange = environmentViewModel.renameCallback),
        backgroundColors = environmentState.value.backgroundColors,
    ) {
        // The builder returns content invoked with GatewayView's scope as its receiver.
        // navigateBackOnLogin is fixed to false on this page.
        GatewayEnvironmentViewContent(
            toolsListViewModel = environmentManager.toolsListViewModel,
            projectListViewModel = projectListViewModel,
            settingsModelStateFlow = settings,
            selfUpdatesModelStateFlow = selfUpdates,
            environmentViewModel = environmentViewModel,
            scope = uiCoroutineScope,
            environmentState = environmentState,
            navigateBackOnLogin = false,
            highlightedElement = screen.observableHighlightedElement,
            selectedTab = screen.observableSelectedTab,
            osIntegrationManager = ui.osIntegrationManager,
        )(this)
    }
}
