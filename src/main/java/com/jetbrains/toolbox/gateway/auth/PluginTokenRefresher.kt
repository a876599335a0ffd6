/*
 * Refreshes OAuth tokens for plugin accounts. The plugin's callback builds the refresh
 * configuration from its own account object, and each new token is merged into the previous secure
 * token with updateFrom.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager

import kotlinx.datetime.Clock

class PluginTokenRefresher<A : Account>(displayName: String, downloadManager: BasicDownloadManager, clock: Clock, private val createRefreshConfig: (A) -> RefreshConfiguration) :
  OAuthTokenRefresherImpl<PluginAccountWrapper<out A>, PluginSecureToken>(displayName, downloadManager, clock) {
  /**
   * The wrapper is unwrapped so the plugin only ever sees its own account type.
   */
  override fun createRefreshConfiguration(account: PluginAccountWrapper<out A>): RefreshConfiguration {
    return createRefreshConfig(account.javaPluginAccount)
  }

  /**
   * The result is built from the previous token, so any fields updateFrom keeps carry over across
   * refreshes.
   */
  override fun updateToken(previousToken: PluginSecureToken, newToken: OAuth2Token, requestId: String?): PluginSecureToken {
    return previousToken.updateFrom(newToken)
  }
}
