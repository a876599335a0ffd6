/*
 * Holds an installed tool's metadata view model and composes the InstalledToolMeta view for it
 * each time the object is invoked.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMeta
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

class InstalledToolMetaContent(private val viewModel: InstalledToolMetaViewModel) {
    @Composable
    operator fun invoke() {
        InstalledToolMeta(viewModel)
    }
}
