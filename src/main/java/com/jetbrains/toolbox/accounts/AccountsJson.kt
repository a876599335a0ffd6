package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

/**
 * A json representation of an array of accounts
 */
@Serializable
internal class AccountsJson(val accounts: List<Account> = emptyList())
