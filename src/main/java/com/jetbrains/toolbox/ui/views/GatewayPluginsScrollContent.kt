/*
 * Draws GatewayPluginsList for the held view model. Content extends ColumnScope, so it can only be
 * called inside a column.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel

internal class GatewayPluginsScrollContent(
    private val viewModel: PluginsListViewModel
) {
    @Composable
    fun ColumnScope.Content() {
        GatewayPluginsList(viewModel)
    }
}
