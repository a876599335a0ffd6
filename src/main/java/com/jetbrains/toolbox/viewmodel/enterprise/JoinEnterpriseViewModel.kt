/*
 * Drives the flow of joining an enterprise configuration from a link. It starts on a connecting
 * screen, checks the link through the proxy settings' connection test, and on success shows the
 * suggested configuration for the user to accept. One StateFlow holds the current screen, and
 * every action replaces it. Background work runs in the supplied coroutine scope.
 */
package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class JoinEnterpriseViewModel(
        val configUrl: String,
        val cwmConnectionAfter: Boolean,
        private val invitationManager: EnterpriseInvitationManager,
        private val configManager: EnterpriseConfigManager,
        private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
        val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional,
        private val urlHandler: UrlHandler,
        private val coroutineScope: CoroutineScope
) {

        data class State(val screen: Screen)

        sealed class Screen {
                data object Connecting : Screen()

                data class ProposeConfig(val configSuggestion: ToolboxEnterpriseMachineConfigSuggestion) : Screen()

                data object ProxySettings : Screen()
        }

        /**
         * Starts on Connecting; outside code only sees the read-only view below.
         */
        private val _state = MutableStateFlow(State(screen = Screen.Connecting))
        val state = _state.asStateFlow()

        /**
         * The check is launched as soon as the object is built, so the scope must already be able
         * to run work.
         */
        init {
                showProposeConfig()
        }

        fun showProposeConfig() {
                // Resetting to Connecting first means a retry from the proxy screen shows progress
                // until the new check ends.
                _state.update { it.copy(screen = Screen.Connecting) }
                testConnection()
        }

        fun showProxySettings() {
                _state.update { it.copy(screen = Screen.ProxySettings) }
        }

        fun testConnection() {
                coroutineScope.launch {
                        // A link that can't be read is the check's failure, which offers to test
                        // again or to configure the proxy.
                        val newConfigSuggestion = runCatching {
                                proxySettingsViewModel.testConnection {
                                        invitationManager.readAndValidate(configUrl) ?: throw IOException()
                                }
                        }.getOrNull() ?: return@launch
                        _state.update { it.copy(screen = Screen.ProposeConfig(newConfigSuggestion)) }
                }
        }

        fun accept() {
                // The state is read into a local val so the type check below smart-casts and the
                // suggestion is fixed before the coroutine runs.
                val state = state.value
                if (state.screen !is Screen.ProposeConfig) return
                val pendingSuggestion = state.screen.configSuggestion
                coroutineScope.launch {
                        // The configuration is stored before the invitation is closed and before
                        // login opens for that configuration's account.
                        configManager.acceptConfigFromLink(pendingSuggestion)
                        invitationManager.done()
                        urlHandler.openUrl(enterpriseAccountProvider.initiateLogin(pendingSuggestion.config))
                }
        }

        /**
         * Closes the invitation without applying any configuration.
         */
        fun done() {
                invitationManager.done()
        }
}
