/*
 * Renders a provider's remote environments panel by reading the provider view model's state and
 * choosing one of three views: a spinner with a loading description, an empty view, or a
 * scrollable lazy list. The list shows environment rows first, then import hints under a heading.
 * Each row looks up its project and tool view models by environment id and tells the provider view
 * model it is visible for as long as it stays composed. Clicking a row navigates to the
 * environment's screen or its error screen. One shared lazy list state drives the scrollbar, the
 * list and two effects: one scrolls to the top when environments are added, the other scrolls to
 * the highlighted environment.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalScrollable

// Shows the loading, empty and list states of the gateway environments,
// with their scrolling and highlight effects.
@Composable
internal fun EnvironmentsList(
    viewModel: DevEnvironmentProviderViewModel,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>,
    environmentList: List<RemoteEnvironmentViewState>,
    highlightEnvironmentId: String?
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Collecting the state flow recomposes this function on every new provider state, so the
    // branch below is chosen again each time.
    val state by viewModel.state.collectAsState()
    Box(Modifier.clip(islandShape).fillMaxSize()) {
        // Loading is checked first, so the spinner replaces the list even when environments are
        // already known. The empty view appears only when both environments and hints are empty,
        // so hints alone still lead to the list branch.
        when {
            state.isLoading -> {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    HorizontalZebra(
                        spacing = 2.unit,
                        modifier = Modifier.padding(vertical = 4.unit),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            Modifier.size(2.unit),
                            color = LocalContentColor.current.copy(LocalContentAlpha.current),
                            strokeWidth = 1.dp
                        )
                        Text(text = state.loadingEnvironmentsDescription.localize(i18n))
                    }
                }
            }
            environmentList.isEmpty() && state.environmentHints.isEmpty() -> {
                NoEnvironments(state)
            }
            else -> {
                // This is remembered without a key, so it keeps the size from the last effect run
                // rather than the current size. That lets the effect below tell whether the list
                // grew.
                var environmentCount by remember { mutableStateOf(environmentList.size) }
                // The same state object feeds the scrollbar adapter, the LazyColumn and both
                // effects, so scripted scrolls also move the scrollbar.
                val lazyListState = rememberLazyListState()
                VerticalScrollable(rememberScrollbarAdapter(lazyListState), Modifier.fillMaxSize()) {
                    // The safe cast yields null for any other indication type, and the corner
                    // radius then falls back to 1.unit. Otherwise the highlight border follows the
                    // indication's own corner radius.
                    val defaultIndication = LocalIndication.current as? DefaultIndicationFactory
                    val highlightShape = RoundedCornerShape(defaultIndication?.cornerRadius ?: 1.unit)

                    LazyColumn(state = lazyListState, verticalArrangement = Arrangement.spacedBy(1.unit)) {
                        for (rendererEnvironment in environmentList) {
                            // Keying by id keeps each row's remembered view models and visibility
                            // registration tied to its environment when the list reorders.
                            item(key = rendererEnvironment.id) {
                                EnvironmentsListItem(
                                    remoteEnvironmentViewState = rendererEnvironment,
                                    highlightEnvironmentId = highlightEnvironmentId,
                                    highlightShape = highlightShape,
                                    projectsViewModelGetter = projectsViewModelGetter,
                                    toolListViewModelGetter = toolListViewModelGetter,
                                    navigator = navigator,
                                    providerViewModel = viewModel
                                )
                            }
                        }
                        val hints = state.environmentHints
                        if (hints.isNotEmpty()) {
                            // LazyColumn keys must be unique, so this fixed key must differ from
                            // every environment and hint key.
                            item(key = "all_hints") {
                                AllHintsItem(i18n, hints)
                            }
                        }
                        for (hint in hints) {
                            item(key = hint.id) {
                                EnvironmentHintItem(hint)
                            }
                        }
                    }
                }
                //Used to autoscroll in case where new env is added
                LaunchedEffect(environmentList.size) {
                    // For example, going from 3 to 4 environments gives 4 > 3, so the list scrolls
                    // to index 0, the first environment. Shrinking from 4 to 2 does not scroll,
                    // but the count still becomes 2.
                    if (environmentList.size > environmentCount) lazyListState.animateScrollToItem(0)
                    environmentCount = environmentList.size
                }
                //Scrolls to the highlighted environment whenever it changes
                LaunchedEffect(highlightEnvironmentId) {
                    if (highlightEnvironmentId != null) {
                        // Environments are the first items in the LazyColumn, so an index into
                        // environmentList is also a list item index. For example, a match on the
                        // third environment scrolls to item 2. When nothing matches, indexOfFirst
                        // gives -1 and no scroll happens. This effect reruns only when the
                        // highlight id changes.
                        val indexToHighlight = environmentList.indexOfFirst { it.id.environmentId ==  highlightEnvironmentId}
                        if (indexToHighlight != -1) {
                            lazyListState.animateScrollToItem(indexToHighlight)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One environment of the list. It keeps the environment's updates flowing while it is shown, is
 * outlined while highlighted, and opens the environment's page (or the page of its error).
 */
@Composable
private fun EnvironmentsListItem(
    remoteEnvironmentViewState: RemoteEnvironmentViewState,
    highlightEnvironmentId: String?,
    highlightShape: Shape,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>,
    navigator: Navigator,
    providerViewModel: DevEnvironmentProviderViewModel,
) {
    val environment = remoteEnvironmentViewState
    // Keying on the id means each getter runs once per environment and runs again only if this
    // row's id changes.
    val projectListViewModel = remember(environment.id) { projectsViewModelGetter(environment.id) }
    val toolListViewModel = remember(environment.id) { toolListViewModelGetter(environment.id) }
    // The actions are read as state so the restart callback below uses the latest actions at the
    // moment it is invoked.
    val actions = environment.actions.collectAsState()
    DisposableEffect(environment.id) {
        // The returned handle is closed on dispose, which happens when the row leaves composition
        // or its id changes. Lazy rows scrolled far off screen are disposed, so registration
        // follows what is actually composed.
        val visibility = providerViewModel.notifyEnvironmentVisible(environment.id)
        onDispose { visibility.close() }
    }
    // Only the environmentId part of the id is compared with the highlight string.
    val highlighted = environment.id.environmentId == highlightEnvironmentId
    EnvironmentItem(
        environment = environment,
        projectListViewModel = projectListViewModel,
        toolListViewModel = toolListViewModel,
        modifier = if (highlighted) Modifier.border(2.dp, CrystalPalette.Blues.primaryAccent.current, highlightShape) else Modifier,
        onClick = { tab, target ->
            navigator.navigate(Screen.GatewayEnvironment(environment.id, tab ?: GatewayEnvironmentTab.Tools, target))
        },
        onShowMoreInfo = {
            (environment.description as? EnvironmentDescription.Error)?.let { description ->
                navigator.navigate(
                    Screen.GatewayErrorMoreInfo(environment.name, environment.backgroundColors, description.error) {
                        // The error screen gets this restart callback, which runs the
                        // environment's restart action from the current actions state.
                        environmentItemRestartAction(actions)
                    }
                )
            }
        },
    )
}

/**
 * The heading over the environments found to import, with a link that imports them all.
 */
@Composable
private fun AllHintsItem(i18n: I18n, hints: List<EnvironmentHintViewState>) {
    // The positional arguments are spacing, modifier and vertical alignment, in the same order as
    // the named call in the loading view.
    HorizontalZebra(1.unit, Modifier.padding(horizontal = 1.unit), Alignment.CenterVertically) {
        // The weight makes the heading take the free width, pushing the link to the row's end.
        Text(i18n.tr("Found environments"), Modifier.weight(1f))
        // This accepts every hint in the list captured at the last composition, one after another.
        Link(i18n.tr("Import all"), onClick = { hints.forEach { it.onAccept() } })
    }
}
