package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.views.KitchenSink

class KitchenSinkContent(private val toolboxUi: ToolboxUi) {
    @Composable
    operator fun invoke() {
        // kitchenSink() is called again each time this content recomposes.
        KitchenSink(toolboxUi.toolViewManager.kitchenSink(), toolboxUi.trayIconManager)
    }
}
