/*
 * Builds the refresh request for JetBrains Account OAuth tokens and merges refreshed tokens into
 * stored ones. It plugs both into the generic refresher, which performs the network call with the
 * given download manager and clock.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.datetime.Clock

class JetBrainsAccountTokenRefresher(
    downloadManager: BasicDownloadManager,
    clock: Clock,
    private val jbaConfig: JetBrainsAccountConfig
) : OAuthTokenRefresherImpl<JetBrainsAccount, JetBrainsAccountSecureToken>("JetBrains Account", downloadManager, clock) {

    /**
     * The body is form-url-encoded and
     * uses the refresh_token grant.
     */
    override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration {
        // The token endpoint is read from jbaConfig.urls.value on each call, so a changed URL set
        // takes effect at the next refresh. The redirect_uri pieces are joined with an empty
        // separator into a single URI.
        return RefreshConfigurationImpl(
            jbaConfig.urls.value.tokenUrl, mapOf(
                "grant_type" to "refresh_token",
                // OAuth redirect URI registered for the Toolbox app
                "redirect_uri" to sequenceOf("jetbrains://", "toolbox", "/jba", "/auth").joinToString(""),
                "client_id" to jbaConfig.oAuthClientId,
            ),
            null,
            contentType = ContentType.FORM_URL_ENCODED,
        )
    }

    /**
     * The merged token comes from updateFrom on the previous token, and the request id, which may
     * be null, is passed through unchanged.
     */
    override fun updateToken(
        previousToken: JetBrainsAccountSecureToken,
        newToken: OAuth2Token,
        requestId: String?
    ) = previousToken.updateFrom(newToken, requestId)
}
