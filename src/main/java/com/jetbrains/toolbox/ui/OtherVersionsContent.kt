/*
 * Holds a tool versions view model and composes the OtherVersions view for it each time the object
 * is invoked.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel

class OtherVersionsContent(private val viewModel: ToolVersionsViewModel) {
    @Composable
    operator fun invoke() {
        OtherVersions(viewModel)
    }
}
