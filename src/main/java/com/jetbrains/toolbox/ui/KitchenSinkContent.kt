/*
 * Holds the ToolboxUi and composes the KitchenSink view with it each time it is invoked.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.views.KitchenSink

class KitchenSinkContent(private val toolboxUi: ToolboxUi) {
    @Composable
    operator fun invoke() {
        KitchenSink(toolboxUi)
    }
}
