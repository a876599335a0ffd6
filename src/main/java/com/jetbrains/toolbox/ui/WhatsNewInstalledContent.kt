/*
 * Composes the installed-tool WhatsNew view for the held view model on invoke; the import selects
 * the installed package's WhatsNew.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

class WhatsNewInstalledContent(private val viewModel: WhatsNewInInstalledToolViewModel) {
    @Composable
    operator fun invoke() {
        WhatsNew(viewModel)
    }
}
