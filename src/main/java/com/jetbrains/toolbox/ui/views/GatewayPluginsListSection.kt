/*
 * Renders the available-plugins section as a collapsible column with an AvailablePluginsHeader.
 * Its expanded state is the inverse of the shared hideAvailablePlugins flag. Each plugin in
 * viewState's available list gets one callback that installs it by id through the view model and
 * one that navigates to its detail screen.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.viewmodel.PluginsListViewState
import org.jetbrains.crystal.layout.CollapsibleColumn

internal class GatewayPluginsListSection(
    private val i18n: I18n,
    private val hideAvailablePlugins: MutableState<Boolean>,
    private val viewModel: PluginsListViewModel,
    private val navigator: Navigator,
    private val viewState: State<PluginsListViewState>
) {
    @Composable
    fun Content() {
        // onExpandedChange writes the negated value back, so collapsing the column sets
        // hideAvailablePlugins to true.
        CollapsibleColumn(
            headerContent = { AvailablePluginsHeader(i18n) },
            label = i18n.tr("Available plugins list"),
            expanded = !hideAvailablePlugins.value,
            onExpandedChange = remember { { hideAvailablePlugins.value = !it } },
            content = {
                for (plugin in viewState.value.available) {
                    // Keyed on viewModel and plugin, so the lambda survives recomposition and is
                    // rebuilt only when either changes.
                    val installNow = remember(viewModel, plugin) { { viewModel.install(plugin.id) } }
                    val openDetails =
                        remember(navigator, plugin) { { navigator.navigate(Screen.GatewayAvailablePlugin(plugin.id)) } }
                    AvailablePlugin(plugin, onInstallRequest = installNow, onOverviewRequest = openDetails)
                }
            }
        )
    }
}
