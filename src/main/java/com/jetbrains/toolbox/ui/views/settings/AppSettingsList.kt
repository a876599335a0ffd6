/*
 * Shows an environment's settings by reusing the Settings tab's section list, SettingsLocalsInner,
 * with the caller's padding applied. It adds the environment card below that list when the
 * settings state carries one. The highlight state is passed through unchanged, so a field pointed
 * at from another screen is emphasized here just as on the main settings page.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.views.settings.components.AboutEnvironmentCard
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.animations.HighlightTarget

/**
 * A remote environment's settings, on its Settings tab: the sections the environment has, then
 * what the environment runs on.
 */
@Composable
fun AppSettingsList(
    environmentViewModel: DevEnvironmentViewModel,
    settingsModel: SettingsViewModel,
    selfUpdatesModel: SelfUpdateViewModel,
    highlightedElement: MutableState<HighlightTarget?>,
    paddingValues: PaddingValues,
) {
    val state by settingsModel.state.collectAsState()
    Column(Modifier.padding(paddingValues)) {
        SettingsLocalsInner(settingsModel, selfUpdatesModel, highlightedElement)
        // When aboutEnvironment is null the card is dropped and only the sections remain; the
        // card's log-files action goes back to the settings model.
        state.aboutEnvironment?.let { AboutEnvironmentCard(it, settingsModel::onShowLogFilesClick) }
    }
}
