/*
 * Shows an installed tool's release notes and, beneath them, a footer row for acting on its
 * pending update. WhatsNew collects the view model's state and shows a loader until that state is
 * non-null. The footer's displayProgress flag then picks between install progress with Cancel, and
 * the Skip and Update buttons. WhatsNewLink opens the same screen through the navigator, passing
 * the remote environment id from the composition so the screen opens for the right environment.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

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
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.WhatsNewContent
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit

/**
 * What's new in an installed tool's update (or in its current build): the release notes, and
 * while the update is pending, Update and Skip this version; Cancel while it runs.
 */
@Composable
fun WhatsNew(viewModel: WhatsNewInInstalledToolViewModel) {
    val i18n = LocalI18n.current
    val current by viewModel.state.collectAsState()
    // A null state means the view model has nothing to show yet; returning Loader() ends this
    // composable early and draws only a spinner.
    val state = current ?: return Loader()
    View(viewTitle = ViewTitle(trl("What's New in {{appName}}", "appName" to state.toolName))) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(1.unit)) {
            // weight(1f) gives the notes all the height the footer leaves, so the buttons stay at
            // the bottom however long the notes are.
            WhatsNewContent(state.whatsNew, Modifier.weight(1f))
            val footer = state.footer
            // Both the flag and a non-null footer are needed; the local copy lets the null check
            // smart-cast, which a direct property read could not.
            if (state.displayFooter && footer != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.unit, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    // While an install runs, only its progress and Cancel are shown; Update and
                    // Skip return once displayProgress is false.
                    if (footer.displayProgress) {
                        InstallProgress(footer.installProgress)
                        Button(i18n.tr("Cancel"), onClick = viewModel::cancelUpdate)
                    } else {
                        // displayForUpdate = true makes the link open the notes of the pending
                        // update rather than those of the installed build.
                        if (footer.displayWhatsNewLink) WhatsNewLink(footer.whatsNewInTool, displayForUpdate = true)
                        Button(i18n.tr("Skip this version"), onClick = viewModel::skipUpdate)
                        Button(i18n.tr("Update"), primary = true, onClick = viewModel::update)
                    }
                }
            }
        }
    }
}

/** Opens what's new in the installed build, or with displayForUpdate in its pending update. */
@Composable
fun WhatsNewLink(tool: InstalledToolViewState.WhatsNewInToolViewState, displayForUpdate: Boolean) {
    val navigator = LocalNavigator.current
    val environmentId = LocalRemoteEnvironmentId.current
    Link(LocalI18n.current.tr("What's new"), onClick = {
        navigator.navigate(Screen.WhatsNewInInstalledTool.create(tool, displayForUpdate, environmentId))
    })
}
