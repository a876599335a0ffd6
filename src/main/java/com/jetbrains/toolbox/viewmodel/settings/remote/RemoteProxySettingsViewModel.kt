/*
 * Connects a proxy settings screen to a remote settings service. The state flow turns each remote
 * settings snapshot into a proxy view state, and each change handler launches a coroutine in the
 * environment scope that writes one field back to the service. A password change is also written
 * to a local password store through the publish scope. Connection testing, opening system proxy
 * settings and loading the password are not supported and throw.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RemoteProxySettingsViewModel(
    private val settingsService: SettingsService,
    private val envCoroutineScope: CoroutineScope,
    private val publishCoroutineScope: CoroutineScope,
    private val proxyPasswordStore: RemoteProxyPasswordStore
) : SettingsViewModel.Proxy {
    // The remote settings flow is turned into a state flow in the publish scope, then mapped to the view state.
    override val state: StateFlow<SettingsViewState.Proxy?> = envCoroutineScope.createFromSuspending(null) {
        settingsService.settings().stateIn(publishCoroutineScope).mapState {
            // The password field is always empty and the status is always NotChecked. A stored
            // port of 0 is shown as an empty string, so 8080 becomes "8080" but 0 becomes "".
            SettingsViewState.Proxy(
                SettingsViewState.Proxy.Type.entries,
                it.proxy.type.toProxyType(),
                it.proxy.configurationUrl,
                it.proxy.host,
                if (it.proxy.port == 0) "" else it.proxy.port.toString(),
                it.proxy.username,
                "",
                true,
                false,
                SettingsViewState.Proxy.ConnectionStatus.NotChecked
            )
        }
    }

    override fun onProxyTypeChange(value: SettingsViewState.Proxy.Type) {
        launchInEnvScope { settingsService.setProxyType(value.toDto()) }
    }

    override fun onConfigurationUrlChange(value: String) {
        launchInEnvScope { settingsService.setProxyConfigurationUrl(value) }
    }

    override fun onHostChange(value: String) {
        launchInEnvScope { settingsService.setProxyHost(value) }
    }

    override fun onPortChange(value: String) {
        // Empty or non-numeric input such as "" or "abc" is stored as port 0, which the state then
        // shows as an empty field again.
        launchInEnvScope { settingsService.setProxyPort(value.toIntOrNull() ?: 0) }
    }

    override fun onUsernameChange(value: String) {
        launchInEnvScope { settingsService.setProxyUsername(value) }
    }

    override fun onPasswordChange(value: String) {
        launchInEnvScope {
            // The store write runs in a separate coroutine in the publish scope, so the service
            // call below does not wait for it.
            publishCoroutineScope.launch { proxyPasswordStore.proxyPassword = value }
            settingsService.setProxyPassword(value)
        }
    }

    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) = Unit

    /**
     * Each edit gets its own coroutine, and nothing here puts quick successive writes in order.
     */
    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
        envCoroutineScope.launch(block = block)
    }

    /**
     * Both mappings match the five types by name, and the when is exhaustive. A new type must be
     * added to both, or they will not compile.
     */
    private fun ProxyDto.Type.toProxyType(): SettingsViewState.Proxy.Type = when (this) {
        ProxyDto.Type.Disabled -> SettingsViewState.Proxy.Type.Disabled
        ProxyDto.Type.System -> SettingsViewState.Proxy.Type.System
        ProxyDto.Type.Automatic -> SettingsViewState.Proxy.Type.Automatic
        ProxyDto.Type.HTTP -> SettingsViewState.Proxy.Type.HTTP
        ProxyDto.Type.SOCKS -> SettingsViewState.Proxy.Type.SOCKS
    }

    private fun SettingsViewState.Proxy.Type.toDto(): ProxyDto.Type = when (this) {
        SettingsViewState.Proxy.Type.Disabled -> ProxyDto.Type.Disabled
        SettingsViewState.Proxy.Type.System -> ProxyDto.Type.System
        SettingsViewState.Proxy.Type.Automatic -> ProxyDto.Type.Automatic
        SettingsViewState.Proxy.Type.HTTP -> ProxyDto.Type.HTTP
        SettingsViewState.Proxy.Type.SOCKS -> ProxyDto.Type.SOCKS
    }

    override suspend fun <T> testConnection(testCall: suspend () -> T): Nothing = methodIsNotSupported()

    override fun openSystemProxySettings(): Nothing = methodIsNotSupported()

    override fun loadPasswordOnce(): Nothing = methodIsNotSupported()

    /**
     * error throws IllegalStateException, so each unsupported override always throws when called.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")
}
