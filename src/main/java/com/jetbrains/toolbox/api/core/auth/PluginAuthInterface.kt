package com.jetbrains.toolbox.api.core.auth

/**
 * What a plugin does for the app's sign-in: builds its configurations and turns tokens into
 * accounts.
 */
interface PluginAuthInterface<A : Account, LoginConfiguration> {
    fun serialize(account: A): String

    fun deserialize(string: String): A

    suspend fun createAccount(token: OAuthToken, config: AuthConfiguration): A

    suspend fun updateAccount(token: OAuthToken, account: A): A

    fun createAuthConfig(loginConfiguration: LoginConfiguration): AuthConfiguration

    fun createRefreshConfig(account: A): RefreshConfiguration
}
