/*
 * Presents the settings screen for one remote development environment. The environment name and
 * the tools, advanced, proxy and about-environment child states are combined into one
 * SettingsViewState, which keeps only the sections listed in availableSettings. The about,
 * accounts, internal and appearance sections are always null. Showing log files starts an archive
 * collection for this environment in the environment's coroutine scope, while tab switching is
 * rejected.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.api.remoteDev.SettingsSection
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RemoteSettingsViewModel(
    private val environmentId: DevEnvironmentId,
    environmentName: StateFlow<String>,
    availableSettings: Set<SettingsSection>,
    val aboutEnvironment: SettingsViewModel.AboutEnvironment,
    override val tools: SettingsViewModel.Tools,
    override val advanced: SettingsViewModel.Advanced,
    override val proxy: SettingsViewModel.Proxy,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val envCoroutineScope: CoroutineScope,
) : SettingsViewModel {

    override val about: SettingsViewModel.About? = null
    override val accounts: SettingsViewModel.Accounts? = null
    override val internal: SettingsViewModel.Internal? = null
    override val appearance: SettingsViewModel.Appearance? = null

    /**
     * Rebuilt whenever any of the five input flows emits, and each rebuild filters against the
     * availableSettings passed to the constructor.
     */
    override val state =
        combineStates(environmentName, tools.state, advanced.state, proxy.state, aboutEnvironment.state) { environmentName, tools, advanced, proxy, aboutEnvironment ->
            buildState(availableSettings, environmentName, tools, advanced, proxy, aboutEnvironment)
        }

    /**
     * Any call throws IllegalStateException through methodIsNotSupported, so callers must not
     * route tab switches to this view model.
     */
    override fun onTabSwitch(uiTab: FusEnums.UITab, eventGenerator: FusEnums.UIGenerator): Nothing = methodIsNotSupported()

    override fun onShowLogFilesClick() {
        // Returns at once, because the collection runs asynchronously and is cancelled together
        // with envCoroutineScope.
        envCoroutineScope.launch {
            remoteDevLogArchiveCollector.collectAllLogs(environmentId, null)
        }
    }

    private fun methodIsNotSupported(): Nothing = error("method is not supported")

    /**
     * A section survives only if its SettingsSection is available; with {TOOLS, PROXY}, advanced
     * and aboutEnvironment come out null even when their states are non-null.
     */
    private fun buildState(
        availableSettings: Set<SettingsSection>,
        environmentName: String,
        tools: SettingsViewState.Tools?,
        advanced: SettingsViewState.Advanced?,
        proxy: SettingsViewState.Proxy?,
        aboutEnvironment: AboutEnvironmentState?,
    ): SettingsViewState = SettingsViewState(
        title = notr(environmentName),
        accounts = null,
        appearance = null,
        tools = tools.takeIf { SettingsSection.TOOLS in availableSettings },
        proxy = proxy.takeIf { SettingsSection.PROXY in availableSettings },
        advanced = advanced.takeIf { SettingsSection.ADVANCED in availableSettings },
        internal = null,
        aboutEnvironment = aboutEnvironment.takeIf { SettingsSection.ABOUT_ENVIRONMENT in availableSettings })
}
