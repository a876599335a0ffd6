/*
 * Converts internal auth events, accounts and tokens into the types exposed through the plugin
 * API.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.AccountWithStatus
import com.jetbrains.toolbox.api.core.auth.AuthEvent as PluginAuthEvent

/**
 * Only login and logout reach plugins. Every other event maps to null, and PluginAuthManagerImpl
 * drops those nulls before emitting.
 */
internal fun AuthEvent.toPluginAuthEvent(): PluginAuthEvent? {
  return when (this) {
    is AuthEvent.LoggedIn -> PluginAuthEvent(account.id, PluginAuthEvent.Type.LOGIN)
    is AuthEvent.LoggedOut -> PluginAuthEvent(account.id, PluginAuthEvent.Type.LOGOUT)
    is AuthEvent.ExtraAccountsRemoved -> null
    is AuthEvent.Rejected -> null
    is AuthEvent.MalformedToken -> null
  }
}

/**
 * Pairs the plugin's account object with the wrapper's expired flag.
 */
internal fun <A : Account> PluginAccountWrapper<out A>.toAccountWithStatus(): AccountWithStatus<A> = AccountWithStatus(javaPluginAccount, expired)

internal fun PluginSecureToken.toExternal(): PluginTokenWrapper = PluginTokenWrapper(authorizationHeader)
