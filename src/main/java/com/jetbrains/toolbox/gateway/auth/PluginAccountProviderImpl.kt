/*
 * Connects a plugin's account interface to the generic OAuth account provider, with the URL host
 * fixed to "gateway". A plugin login configuration comes in through createAuthConfig and is turned
 * into an internal configuration that carries this provider's redirect URL. Once a token is
 * obtained, the plugin builds its own account object, which is wrapped with refresh timing and
 * registered together with the token. Calls into the plugin run on Dispatchers.IO. Configurations
 * and tokens handed back to the plugin go through the toExternal conversions.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.AuthConfiguration as BasicAuthConfiguration
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.network.BasicDownloadManager

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration

class PluginAccountProviderImpl<A : Account, LoginConfiguration>(
  id: String,
  displayName: String,
  urlPrefix: String,
  downloadManager: BasicDownloadManager,
  clock: Clock,
  clientProvider: ClientProvider,
  coroutineScope: CoroutineScope,
  private val redirectUrl: String,
  authManager: AuthManager<PluginAccountWrapper<A>, in PluginSecureToken>,
  private val pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>
) :
  AccountProviderImpl<PluginAccountWrapper<A>, PluginSecureToken>(
    id = id,
    displayName = displayName,
    urlHost = "gateway",
    urlPrefix = urlPrefix,
    downloadManager = downloadManager,
    clock = clock,
    clientProvider = clientProvider,
    authManager = authManager,
    coroutineScope = coroutineScope
  ) {
  /**
   * A null lastRefreshedAt keeps the stored instant, but refreshExpiresIn is always replaced. For
   * example, passing (null, null) keeps the old timestamp and clears the expiry.
   */
  override fun updateAccountTimestamp(account: PluginAccountWrapper<A>, lastRefreshedAt: Instant?, refreshExpiresIn: Duration?): PluginAccountWrapper<A> {
    return account.copy(
      lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt,
      refreshExpiresIn = refreshExpiresIn
    )
  }

  override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
    val secureToken = PluginSecureToken(token)
    // Arguments are evaluated left to right, so clock.now() is read only after the plugin's
    // createAccount returns. The recorded refresh time therefore falls after the account was
    // created.
    val account = wrapAccount(
      withContext(Dispatchers.IO) {
        pluginAuthInterface.createAccount(secureToken.toExternal(), authConfig.toExternal())
      }, clock.now(), token.refreshExpiresIn
    )
    // The account is registered with its token and configuration first, and only then is
    // cancelLogin called.
    add(account, secureToken, authConfig)
    cancelLogin()
  }

  /**
   * A is erased at runtime, so this only checks that the object is a PluginAccountWrapper. Any
   * other account type gives null.
   */
  override fun tryCast(account: com.jetbrains.toolbox.accounts.Account): PluginAccountWrapper<A>? {
    return (account as? PluginAccountWrapper<A>)?.let { it }
  }

  /**
   * The raw auth string is wrapped as a plugin token so the plugin can rebuild its account. Only
   * the plugin account is replaced, and the refresh timestamps stay as they were.
   */
  override suspend fun updateAccountFromAuth(account: PluginAccountWrapper<A>, auth: String): PluginAccountWrapper<A> {
    val externalAccount = account.javaPluginAccount
    val updatedExternalAccount = withContext(Dispatchers.IO) { pluginAuthInterface.updateAccount(PluginTokenWrapper(auth), externalAccount) }
    return account.copy(javaPluginAccount = updatedExternalAccount)
  }

  /**
   * Returning null means this provider never claims a URI for interception.
   */
  override fun getAccountToInterceptUri(uri: URI): PluginAccountWrapper<A>? {
    return null
  }

  /**
   * Each call asks the plugin for a fresh configuration and completes it with toInternal before
   * passing it to the base class.
   */
  fun initiateLogin(loginConfiguration: LoginConfiguration): String {
    return super.initiateLogin(pluginAuthInterface.createAuthConfig(loginConfiguration).toInternal())
  }

  suspend fun login(config: LoginConfiguration, code: String) = super.login(pluginAuthInterface.createAuthConfig(config).toInternal(), code)

  private fun wrapAccount(account: A, refreshedAt: Instant, expiresIn: Duration?): PluginAccountWrapper<A> = PluginAccountWrapper(refreshedAt, expiresIn, account)

  // Plugin-provided configuration is completed with this provider's redirect URL
  private fun BasicAuthConfiguration.toInternal(): AuthConfiguration {
    // Every field is copied from the plugin configuration except redirectUrl, which comes from
    // this provider. The plugin's authorization value becomes authHeader.
    return AuthConfiguration(
      authParams = authParams,
      tokenParams = tokenParams,
      authUrl = authUrl,
      redirectUrl = this@PluginAccountProviderImpl.redirectUrl,
      tokenUrl = tokenUrl,
      baseUrl = baseUrl,
      authHeader = authorization,
      codeChallengeParamName = codeChallengeParamName,
      codeChallengeMethod = codeChallengeMethod,
      verifierParamName = verifierParamName
    )
  }
}

// Converts the internal configuration into the type exposed to plugins
internal fun AuthConfiguration.toExternal(): BasicAuthConfiguration {
  // The reverse mapping leaves out redirectUrl, and authHeader becomes authorization.
  return BasicAuthConfiguration(
    authParams = authParams,
    tokenParams = tokenParams,
    authUrl = authUrl,
    tokenUrl = tokenUrl,
    baseUrl = baseUrl,
    codeChallengeParamName = codeChallengeParamName,
    codeChallengeMethod = codeChallengeMethod,
    verifierParamName = verifierParamName,
    authorization = authHeader
  )
}
