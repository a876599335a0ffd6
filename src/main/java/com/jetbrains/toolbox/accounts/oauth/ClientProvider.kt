package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration
import kotlinx.datetime.Clock

/**
 * Creates the OAuth client of a login attempt; each client draws new PKCE codes and state.
 */
class ClientProvider(
    private val securityCodeProvider: SecurityCodeProvider,
    private val clock: Clock,
) {
    fun createClient(authConfiguration: AuthConfiguration): OAuth2Client =
        OAuth2Client(authConfiguration, securityCodeProvider, clock)
}
