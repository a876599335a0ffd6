package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.integration.UrlHandler
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

/**
 * Utility class for managing JetBrains Academy (JBA) login flow.
 */
public class EducationalJBALoginManager(
    private val jetBrainsAccountProvider: JetBrainsAccountProvider,
    private val urlHandler: UrlHandler
) {
    /**
     * Initiates the JetBrains account login flow and waits for completion.
     *
     * This function performs the following steps:
     * 1. Checks if user is already logged in.
     * 2. If not logged in, initiates the login flow and opens URL in browser.
     * 3. Waits for the user to complete authentication for at most [MAX_WAIT_DURATION].
     *
     * @return `true` if the user already logged in or successfully logged in within the timeout, `false` otherwise.
     */
    public suspend fun initiateJBALoginAndWait(): Boolean {
        // Check if account is already logged in
        val currentAccount = jetBrainsAccountProvider.activeAccount.value
        // An active account ends the flow at once, so no login URL is requested or opened.
        if (currentAccount != null) {
            Logger.debug("Already logged in as ${currentAccount.fullName}")
            return true
        }

        // Initiate login flow
        val loginUrl = jetBrainsAccountProvider.initiateLogin()

        // Open login URL in browser
        urlHandler.openUrl(loginUrl)
        Logger.debug("Initiate JetBrains account login")

        // Wait for login completion with timeout
        val result = withTimeoutOrNull(MAX_WAIT_DURATION) {
            // Wait for next non-null account
            jetBrainsAccountProvider.activeAccount.firstNotNull()
        }

        // withTimeoutOrNull gives null when the wait times out, and firstNotNull skips null
        // emissions, so a null result here means no account appeared in time.
        result?.let {
            Logger.debug("Logged in as ${result.fullName}")
        } ?: Logger.debug("Not logged in during $MAX_WAIT_DURATION")

        // True only if an account appeared before the timeout.
        return result != null
    }

    companion object {
        /**
         * Upper bound on waiting for the browser login. Past ten minutes the method returns false.
         */
        private val MAX_WAIT_DURATION: Duration = 10.toDuration(DurationUnit.MINUTES)
    }
}
