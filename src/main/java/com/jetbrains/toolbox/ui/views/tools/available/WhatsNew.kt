/*
 * Shows the release notes of a build that is not installed. The title is built from a template
 * with the tool name substituted, and a loader is shown until the state flow yields a value. The
 * notes fill the height that is left, with a right-aligned footer row below them. The footer
 * switches between install progress with an optional cancel and a primary install button,
 * depending on whether progress is present.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.WhatsNewContent
import com.jetbrains.toolbox.ui.views.tools.installed.InstallProgress
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit

/**
 * What's new in a build that is not installed: the release notes and its Install button (Cancel
 * while it installs).
 */
@Composable
fun WhatsNew(viewModel: WhatsNewInAvailableToolViewModel) {
    val i18n = LocalI18n.current
    val current by viewModel.state.collectAsState()
    val state = current ?: return Loader()
    View(viewTitle = ViewTitle(trl("What's New in {{appName}}", "appName" to state.toolName))) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(1.unit)) {
            // weight(1f) gives the notes all the height left after the footer row, so the footer
            // stays at the bottom of the column.
            WhatsNewContent(state.whatsNew, Modifier.weight(1f))
            // With no footer, only the notes are drawn.
            state.footer?.let { footer ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.unit, Alignment.End)) {
                    val progress = footer.installProgress
                    if (progress != null) {
                        InstallProgress(progress)
                        // Cancel appears only when the footer carries a channel id, which
                        // cancelInstallation needs.
                        footer.channelId?.let { channelId ->
                            Button(i18n.tr("Cancel")) { viewModel.cancelInstallation(channelId) }
                        }
                    } else {
                        // Unlike the overview page, install here takes no distribution id, so the
                        // method reference is passed as it is.
                        Button(footer.installText, primary = true, onClick = viewModel::install)
                    }
                }
            }
        }
    }
}
