package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * A tool's versions: each can be installed beside the one installed (an older build, or a rollback
 * to one kept as a backup), and an install in progress cancelled.
 */
@Composable
fun OtherVersions(viewModel: ToolVersionsViewModel) {
    val state by viewModel.state.collectAsState()
    View(viewTitle = ViewTitle(trl("{{appName}} Versions", "appName" to state.toolName))) {
        VersionsList(viewModel)
    }
}

/**
 * The versions grid of [viewModel], also the Versions tab of an available tool's page.
 */
@Composable
internal fun VersionsList(viewModel: ToolVersionsViewModel) {
    val state by viewModel.state.collectAsState()
    VerticalScrollableLayout(Modifier.fillMaxWidth()) {
        ToolVersionsGrid(
            toolVersions = state.versions,
            onItemCancel = { item, _ -> item.channelId?.let(viewModel::cancel) },
            onItemInstall = { item, _, allowUnmanaged -> viewModel.install(item.distributionId, item.toolName, allowUnmanaged) },
        )
    }
}
