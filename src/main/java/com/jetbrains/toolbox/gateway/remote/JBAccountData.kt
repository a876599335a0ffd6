package com.jetbrains.toolbox.gateway.remote

import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import kotlinx.serialization.Serializable

/**
 * An account and its current token, as sent to the agent.
 */
@Serializable
data class JBAccountData(val account: JetBrainsAccount, val authorization: AuthToken)
