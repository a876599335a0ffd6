/*
 * Refreshes Space OAuth tokens by supplying Space-specific settings to the shared
 * OAuthTokenRefresherImpl. Each account gets a refresh request to its own instance's /oauth/token,
 * authenticated with fixed client credentials, and the refreshed values are merged into the
 * existing secure token.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager
import java.util.Base64
import kotlinx.datetime.Clock

class SpaceTokenRefresher(
	downloadManager: BasicDownloadManager,
	clock: Clock,
) : OAuthTokenRefresherImpl<SpaceAccount, OAuthSecureToken>(
	displayName = "JetBrains Space",
	downloadManager = downloadManager,
	clock = clock,
) {
	private val encoder = Base64.getEncoder()!!
	/**
	 * HTTP Basic header value: the id:secret string is Base64-encoded once at construction and
	 * reused for every account.
	 */
	private val appAuth = "Basic ${"YOUR_SPACE_CLIENT_ID:YOUR_SPACE_CLIENT_SECRET".encodeToByteArray().run { encoder.encode(this) }.decodeToString()}"

	override fun createRefreshConfiguration(account: SpaceAccount): RefreshConfiguration = RefreshConfigurationImpl(
			refreshUrl = "${account.instanceUrl}/oauth/token",
			parameters = mapOf(
				"grant_type" to "refresh_token",
				"client_id" to "YOUR_SPACE_CLIENT_ID",
			),
			authorization = appAuth,
			contentType = ContentType.FORM_URL_ENCODED
		)

	/**
	 * requestId is unused; the result comes from merging newToken into previousToken.
	 */
	override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token, requestId: String?) = previousToken.updateFrom(newToken)
}
