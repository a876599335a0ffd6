/*
 * Supplies the enterprise-specific parts of the generic OAuth token refresher. It gives the
 * refresh endpoint for an account and how a server reply is folded into the stored token.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.datetime.Clock

class ToolboxEnterpriseTokenRefresher(downloadManager: BasicDownloadManager, clock: Clock) :
    OAuthTokenRefresherImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
        "JetBrains IDE Services",
        downloadManager,
        clock
    ) {
    override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount): RefreshConfiguration {
        // The endpoint path is appended directly to the account's tbeServerUrl. The configuration
        // below marks the request as JSON, and the empty map and null are passed through
        // unchanged.
        val url = "${account.tbeServerUrl}/api/login/refresh"
        return RefreshConfigurationImpl(
            url,
            emptyMap(),
            null,
            ContentType.JSON
        )
    }

    override fun updateToken(
        previousToken: OAuthSecureToken,
        newToken: OAuth2Token,
        requestId: String?
    ): OAuthSecureToken {
        // The result comes from the previous token's updateFrom rather than from the reply alone,
        // and requestId is not used here.
        return previousToken.updateFrom(newToken)
    }
}
