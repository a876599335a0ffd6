package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.gateway.remote.JBAccountData
import kotlin.time.Duration
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Provides test account data for authentication.
 */
internal object AccountProvider {
    /**
     * Creates test account data with authentication tokens.
     *
     * @param userName Test user name
     * @param password Test user password
     * @param jbaLogin JBA login
     * @param email JBA email
     * @return JBAccountData containing account and auth token
     */
    fun provideAccount(userName: String, password: String, jbaLogin: String, email: String): JBAccountData {
        // The token is fetched first because its expiry feeds the account and the same result is
        // wrapped as the AuthToken.
        val authService = TestAuthenticationService()
        val authRequest = AuthRequest(userName, password)
        val tokenResult = authService.fetchToken(authRequest)

        // The id and userpicUrl fall back to the defaults in create.
        val account = create(
            fullName = "Remote Dev",
            jbaLogin = jbaLogin,
            email = email,
            linkedEmails = emptyList(),
            lastRefreshedAt = Clock.System.now(),
            refreshExpiresIn = tokenResult.expiresAt?.let { it - Clock.System.now() }
        )

        return JBAccountData(
            account = account,
            authorization = AuthToken(tokenResult)
        )
    }

    /**
     * Creates a JetBrains account object with the provided parameters.
     */
    private fun create(
        id: String = "test_id",
        fullName: String = "first_name",
        jbaLogin: String = "login",
        email: String = "email",
        linkedEmails: List<String> = emptyList(),
        userpicUrl: String? = null,
        lastRefreshedAt: Instant? = null,
        refreshExpiresIn: Duration? = null,
    ) = JetBrainsAccount(
        id = id,
        fullName = fullName,
        jbaLogin = jbaLogin,
        email = email,
        linkedEmails = linkedEmails,
        userpicUrl = userpicUrl,
        lastRefreshedAt = lastRefreshedAt,
        refreshExpiresIn = refreshExpiresIn,
    )
}
