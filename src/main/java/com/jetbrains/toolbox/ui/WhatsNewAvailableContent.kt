/*
 * Composes the available-tool WhatsNew view for the held view model on invoke; the import picks
 * this WhatsNew over the installed-tool one.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.views.tools.available.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

class WhatsNewAvailableContent (private val viewModel: WhatsNewInAvailableToolViewModel) {
    @Composable
    operator fun invoke() {
        WhatsNew(viewModel)
    }
}
