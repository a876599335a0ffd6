/*
 * Declares the account manager as a protocol handler over a list of providers, and adds typed
 * accessors for each known provider kind.
 */
@file:JvmName("AccountManagerKt")

package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.flow.SharedFlow

interface AccountManager : ProtocolHandler {
    val providers: List<AccountProvider<Account>>

    val authEvent: SharedFlow<AuthEvent>
}

/**
 * single() throws unless exactly one provider of that type is registered.
 */
val AccountManager.jba: JetBrainsAccountProvider get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()
val AccountManager.enterprise: ToolboxEnterpriseAccountProvider get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().single()
val AccountManager.space: SpaceAccountProvider get() = providers.filterIsInstance<SpaceAccountProvider>().single()
