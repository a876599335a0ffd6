/*
 * Renders the page of a tool that is not installed from a view model's state flow, showing a
 * loader until that state is non-null. Once loaded, it draws a row of tab buttons and the content
 * of the tab held in the caller's mutable state. Because the caller owns that state, the chosen
 * tab outlives this composable; each button writes it, and the `when` below redraws the matching
 * content. The overview tab draws an install footer that shows either progress with a cancel
 * action or an install button. The versions tab hands off to the view model's nested versions view
 * model.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolOverview
import com.jetbrains.toolbox.ui.views.tools.installed.InstallProgress
import com.jetbrains.toolbox.ui.views.tools.installed.VersionsList
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit

/**
 * The page of a tool that is not installed: its overview (description, links, Install) and its
 * versions, one tab each. Opening it marks the tool as explored.
 */
@Composable
fun Overview(viewModel: AvailableToolMetaViewModel, observableSelectedTab: MutableState<ToolOverviewTabs>) {
    val i18n = LocalI18n.current
    val state by viewModel.state.collectAsState()
    // Keyed on the view model, so explored() runs once when this page enters composition and again
    // only if a different view model is passed in. It also runs while the state is still null,
    // because it sits before the loader return.
    LaunchedEffect(viewModel) { viewModel.explored() }
    // The delegated state is copied into a local val, because a delegated property cannot be
    // smart-cast after the null check.
    val current = state
    if (current == null) {
        Loader()
        return
    }
    View(viewTitle = ViewTitle(notr(current.toolName))) {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit), modifier = Modifier.padding(bottom = 1.unit)) {
            for (tab in ToolOverviewTabs.entries) {
                val title = when (tab) {
                    ToolOverviewTabs.Overview -> i18n.tr("Overview")
                    ToolOverviewTabs.Versions -> i18n.tr("Versions")
                }
                // Only the button whose tab equals the stored value is drawn as primary; a click
                // stores that tab, which recomposes the content below.
                Button(title, primary = observableSelectedTab.value == tab) { observableSelectedTab.value = tab }
            }
        }
        when (observableSelectedTab.value) {
            ToolOverviewTabs.Overview -> {
                val footer = current.installFooter
                ToolOverview(current.toolOverview, footerVisible = footer != null) {
                    // With no footer the slot draws nothing, which matches footerVisible being
                    // false above.
                    if (footer == null) return@ToolOverview
                    val progress = footer.installProgress
                    if (progress != null) {
                        InstallProgress(progress)
                        // Cancel is shown only when the footer carries a channel id, since
                        // cancelInstallation needs one; without it, progress appears alone.
                        footer.channelId?.let { channelId ->
                            Button(i18n.tr("Cancel")) { viewModel.cancelInstallation(channelId) }
                        }
                    } else {
                        Button(footer.installText, primary = true) { viewModel.install(footer.distributionId) }
                    }
                }
            }
            ToolOverviewTabs.Versions -> VersionsList(viewModel.toolVersionsViewModel)
        }
    }
}
