/*
 * Maps auth-manager events onto the provider's current account. LOGIN picks the first unexpired
 * account, or null if none exists. LOGOUT clears it, which makes the account collectors reset the
 * environments. After either event the Toolbox window is brought forward on the environments page.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.AuthEvent
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportLoginConfiguration

import kotlinx.coroutines.flow.FlowCollector

class SpaceportProviderAuthEventCollector(
    private val provider: SpaceportProvider,
    private val authManager: PluginAuthManager<SpaceportAccount, SpaceportLoginConfiguration>,
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        when (value.type) {
            AuthEvent.Type.LOGIN -> provider.currentAccount.value =
                authManager.accountsWithStatus.firstOrNull { !it.expired }?.account

            AuthEvent.Type.LOGOUT -> provider.currentAccount.value = null
        }
        provider.toolboxUi.showWindow()
        provider.environmentUiPageManager.showPluginEnvironmentsPage(false)
    }
}
