package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText

/**
 * An install or update in progress: its step and, when known, how far it is.
 */
@Composable
internal fun InstallProgress(state: InstallProgressViewState, modifier: Modifier = Modifier) {
    val title by state.title.collectAsState()
    val progress = state.actionProgress?.value?.collectAsState()?.value
    Loader(modifier, progress = progress) {
        SecondaryText(title)
    }
}
