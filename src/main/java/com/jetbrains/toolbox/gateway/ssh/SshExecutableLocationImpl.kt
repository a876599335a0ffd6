/*
 * Supplies the ssh executable as a StateFlow derived from the settings flow by mapState. The
 * user's choice in the advanced settings is used when set; otherwise the provider's default
 * recommended executable is used.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.openssh.CommonOpenSshPathsProvider
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.StateFlow

class SshExecutableLocationImpl(
    settingsManager: SettingsManager,
    private val commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
) : SshExecutableLocation {
    override val state: StateFlow<SshExecutable?> =
        settingsManager.settings.mapState { settings -> settings.advanced.userSelectedSshExecutable ?: commonOpenSshPathsProvider.defaultRecommendedExecutable }
}
