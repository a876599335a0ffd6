/*
 * Keeps the sign-in account for the enterprise server named in the machine config, on top of
 * AccountProviderImpl. The active account comes from matching stored accounts against the server
 * URL in the config flow. Accounts arrive by four paths: the browser OAuth flow, credentials
 * handed in directly, an overridden authorization token in the config, and a debug password grant
 * in snapshot builds. Each path fetches user details from the server and then keeps a single
 * account. tryLoadAccounts completes accountLoaded, which gates the overridden-token collector,
 * and a config that later turns null logs every account out.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadResult

import java.net.URI

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.tinylog.kotlin.Logger

import kotlin.time.Duration

class ToolboxEnterpriseAccountProviderImpl(
  downloadManager: BasicDownloadManager,
  clock: Clock,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  clientProvider: ClientProvider,
  authManager: AuthManager<ToolboxEnterpriseAccount, in OAuthSecureToken>,
  coroutineScope: CoroutineScope,
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
  "Enterprise",
  "JetBrains IDE Services",
  "toolbox",
  "enterprise/auth",
  downloadManager, clock, clientProvider, authManager, coroutineScope
), ToolboxEnterpriseAccountProvider {
  override val activeAccount: StateFlow<ToolboxEnterpriseAccount?> = enterpriseConfigManager.config.combine(accounts) { config, account -> config to account }
    .map { (config, accounts) ->
      if (config == null) {
        return@map null
      }
      accounts.find { it.tbeServerUrl == config.machineConfig.tbeServerUrl}
    }.stateIn(coroutineScope, SharingStarted.Eagerly, null)

  /**
   * Only tryLoadAccounts completes this; the overridden-token collector below waits for it.
   */
  override val accountLoaded = CompletableDeferred<Unit>()

  init {
    // Runs only in snapshot builds with TBE_DEBUG_AUTH set, and it blocks the constructor on
    // network calls.
    if (Build.isSNAPSHOT) {
      val baseUrl = System.getenv("TBE_DEBUG_AUTH")

      if (baseUrl != null) {
        Logger.error("Querying TBE access token via $baseUrl/auth/realms/toolbox/protocol/openid-connect/token...")

        OkHttpClient()
          .newCall(Request.Builder().url(baseUrl.toHttpUrl().newBuilder("/auth/realms/toolbox/protocol/openid-connect/token")!!.build())
            .post(
              FormBody.Builder()
                .add("client_id", "tbe-server")
                .add("username", "toolbox.admin")
                .add("password", "PASSWORD_PLACEHOLDER")
                .add("grant_type", "password")
                .build()
            )
            .build())
          .execute().let {
            // A failed response throws IllegalArgumentException out of the constructor.
            require(it.isSuccessful) {
              "Request to $baseUrl must be successful with TBE_DEBUG_AUTH, but was: $it"
            }
            val debugTokens = it.body?.string() ?: ""
            Logger.debug("Got debug tokens for TBE")
            val responseJson = jsonx.parseToJsonElement(debugTokens).jsonObject

            // The init block cannot suspend, so runBlocking bridges to debugTokenLogin. That call
            // adds nothing if no machine config is loaded yet.
            runBlocking {
              debugTokenLogin(responseJson, this@ToolboxEnterpriseAccountProviderImpl, clock)
            }
          }
      }
    }

    // Waiting on accountLoaded makes stored accounts load before the overridden token replaces
    // them. collectLatest cancels an unfinished login when the config changes.
    coroutineScope.launch {
      accountLoaded.await()

      enterpriseConfigManager.config.collectLatest { config ->
        val manager = config?.machineConfig?.overriddenAuthorization ?: return@collectLatest
        Logger.info("Logging in to JetBrains IDE Services via overridden token...")
        createOrUpdateAccount(clock, manager, config.machineConfig)
      }
    }

    // clear all accounts when config does not exist
    coroutineScope.launch {
      // drop(1) skips the StateFlow's replayed value, so only a change to null after start-up
      // triggers logout.
      enterpriseConfigManager.config
        .drop(1) // skip the current value
        .filter { it == null }
        .collect {
          accounts.value.forEach {
            logout(it.id)
          }
        }
    }
  }

  /**
   * A null lastRefreshedAt keeps the old value, but refreshExpiresIn is always replaced, even by
   * null.
   */
  override fun updateAccountTimestamp(
    account: ToolboxEnterpriseAccount,
    lastRefreshedAt: Instant?,
    refreshExpiresIn: Duration?,
  ): ToolboxEnterpriseAccount =
    account.copy(
      lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt,
      refreshExpiresIn = refreshExpiresIn
    )

  override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
    // While the config carries an overridden token, tokens from the browser flow are dropped.
    if (enterpriseConfigManager.config.value?.machineConfig?.overriddenAuthorization != null) {
      // the overridden token is used for logging in instead
      return
    }

    val secureToken = OAuthSecureToken(token)
    // The value of authState serves as the server base URL. When it is null, the token is
    // discarded.
    val baseUrl = authState.value ?: return

    // With a manual config, a failed details request yields a placeholder account instead of
    // throwing.
    val account = requestUserDetails(
      baseUrl = baseUrl,
      warnOnFailed = authConfig.manual,
      authorizationHeader = secureToken.authorizationHeader,
    ).copy(
      lastRefreshedAt = clock.now(),
      refreshExpiresIn = token.refreshExpiresIn
    )

    // allow one account at a time
    accounts.value.forEach {
      // Every existing account is logged out before the new one is added, so at most one remains.
      logout(it.id)
    }

    add(account, secureToken, authConfig)
    cancelLogin()

    Logger.info("Successfully logged in to JetBrains IDE Services as ${account.fullName} (${account.email}/${account.id})")
  }

  override fun getAccountToInterceptUri(uri: URI): ToolboxEnterpriseAccount? {
    return if (uri.host == enterpriseConfigManager.config.value?.machineConfig?.tbeServerUrl?.toUriOrNull()?.host) activeAccount.value else null
  }

  private suspend fun requestUserDetails(
    baseUrl: String,
    warnOnFailed: Boolean,
    authorizationHeader: String,
  ): ToolboxEnterpriseAccount {
    val detailsUrl = "$baseUrl/api/users/me"


    downloadManager.createSession()
      .getAsync(detailsUrl, 0L, null, authorizationHeader)
      .let { (result, body) ->
        val message = when (result) {
          is DownloadResult.Downloaded -> "User details are downloaded"
          DownloadResult.Cancelled -> "User details downloading is cancelled"
          is DownloadResult.Failed -> "User details downloading failed: ${result.error}"
          is DownloadResult.NotConnected -> "User details downloading failed because not connected: ${result.error}"
          DownloadResult.NotModified -> "User details are downloaded and not modified"
        }
        Logger.info(message)

        // On failure the message built above is reused for the log and for the exception.
        if (!result.isSuccessful) {
          if (warnOnFailed) {
            // in manual mode a placeholder account is returned instead of failing
            return ToolboxEnterpriseAccount(
              id = "NoLoginId-$baseUrl",
              fullName = "Unknown User",
              tbeServerUrl = baseUrl
            )
          }

          // error throws IllegalStateException, which propagates to the login path that called
          // this.
          error(message)
        }

        // The body bytes are decoded with the platform default charset.
        return ToolboxEnterpriseAccount.fromUserDetails(String(body), baseUrl)
      }
  }


  /**
   * Signs in with tokens obtained outside the browser flow (debug builds only).
   */
  private suspend fun debugTokenLogin(tokens: JsonObject, provider: ToolboxEnterpriseAccountProviderImpl, clock: Clock) {
    val config = enterpriseConfigManager.config.value?.machineConfig ?: return
    val token = jsonx.decodeFromJsonElement(OAuth2Token.serializer(), tokens)
    // An absolute expiry is derived from the relative one: expiresIn of 300 seconds gives
    // expiresAt = now + 5 minutes.
    val secureToken = OAuthSecureToken(token.copy(expiresAt = token.expiresIn?.let { clock.now() + it }))
    // warnOnFailed is true, so a failed lookup still adds a placeholder account.
    val account = requestUserDetails(config.tbeServerUrl, true, secureToken.authorizationHeader)
      .copy(lastRefreshedAt = clock.now(), refreshExpiresIn = token.refreshExpiresIn)
    provider.add(account, secureToken, createAuthConfiguration(config))
  }

  private fun createAuthConfiguration(tbeMachineConfig: TbeMachineConfig): AuthConfiguration {
    val baseUrl = tbeMachineConfig.tbeServerUrl

    val authParams = mapOf("source" to "toolbox")
    val tokenParams = mapOf<String, String>()

    val authUrl = "$baseUrl/api/login"
    val loginUrl = "${tbeMachineConfig.browserUrl ?: baseUrl}/api/login".also { Logger.debug("Using login URL: $it") }
    val tokenUrl = "$authUrl/token"

    // An overridden token marks the flow manual and suppresses the landing snackbar.
    return AuthConfiguration(
      tokenParams = tokenParams,
      authParams = authParams,
      authUrl = loginUrl,
      codeChallengeParamName = "challenge",
      tokenUrl = tokenUrl,
      baseUrl = baseUrl,
      contentType = ContentType.JSON,
      verifierParamName = "verifier",
      manual = tbeMachineConfig.overriddenAuthorization != null,
      landingAction = if (tbeMachineConfig.overriddenAuthorization != null) AuthLandingAction.NONE else AuthLandingAction.SHOW_SNACKBAR,
    )
  }

  override fun initiateLogin(config: TbeMachineConfig, landingAction: AuthLandingAction?): String {
    var authConfiguration = createAuthConfiguration(config)
    // A caller-supplied landing action overrides the default chosen from the config.
    if (landingAction != null) {
      authConfiguration = authConfiguration.copy(landingAction = landingAction)
    }
    return initiateLogin(authConfiguration)
  }

  override fun tryCast(account: Account): ToolboxEnterpriseAccount? =
    account as? ToolboxEnterpriseAccount

  override fun tryLoadAccounts(accounts: List<Account>) {
    val toAdd: List<ToolboxEnterpriseAccount> = accounts.mapNotNull { tryCast(it) }
    // Nothing to load still completes accountLoaded, so the overridden-token collector is not
    // stuck.
    if (toAdd.isEmpty()) {
      accountLoaded.complete(Unit)
      return
    }

    val config = enterpriseConfigManager.config.value
    // Without a config, accountLoaded completes at once, and the loaded accounts are removed in
    // the background.
    if (config == null) {
      // no configuration: remove the accounts one by one after a delay
      coroutineScope.launch {
        toAdd.forEach { account ->
          delay(10_000)
          authManager.remove(account.id)
          _authEvent.emit(AuthEvent.LoggedOut(this@ToolboxEnterpriseAccountProviderImpl, account))
        }
      }

      accountLoaded.complete(Unit)
      return
    }

    // Keep a single account of the configured TBE server; remove the others and accounts bound to other TBE instances.
    val validAccountsToAdd = toAdd.filter { it.tbeServerUrl == config.machineConfig.tbeServerUrl }
    val currentActiveAccount = activeAccount.value

    // With no active account yet, the first valid account is stored, which makes it the active
    // one.
    if (currentActiveAccount == null) {
      validAccountsToAdd.firstOrNull()?.let { preferredAccount ->
        updateAccount(preferredAccount.id) { preferredAccount }
      }
    }

    // For valid accounts [A, B, C] with B active, A and C are removed. With no active account, B
    // and C are removed and A is kept.
    val validAccountsToRemove =
      if (currentActiveAccount != null) {
        validAccountsToAdd.filter { it.id != currentActiveAccount.id }
      } else {
        validAccountsToAdd.drop(1)
      }
    // Accounts bound to any other server URL are removed as well.
    val accountsToRemove = toAdd.filter { it.tbeServerUrl != config.machineConfig.tbeServerUrl } + validAccountsToRemove

    if (accountsToRemove.isNotEmpty()) {
      // These removals go straight to authManager and emit no LoggedOut event, unlike the
      // no-config path.
      coroutineScope.launch {
        accountsToRemove.forEach {
          authManager.remove(it.id)
        }
      }
    }

    accountLoaded.complete(Unit)
  }

  /**
   * The account is the token's user; the token is kept as handed over (the app refreshes it), and
   * it replaces any other account.
   */
  override suspend fun handleCredentials(tbeServerUrl: String, authorization: AuthToken) {
    // warnOnFailed is false, so a failed lookup throws before anything is cached or logged out.
    val account = requestUserDetails(tbeServerUrl, false, authorization.header).copy(lastRefreshedAt = clock.now())
    // The token is cached under the account id before the account is stored.
    authManager.cache(account.id, authorization)
    // Only accounts with a different id are logged out, so an existing entry for the same user is
    // updated in place.
    accounts.value.filter { it.id != account.id }.forEach { logout(it.id) }
    updateAccount(account.id) { account }
  }

  /**
   * Called for each config that carries an overridden token; that token is sent as the
   * authorization header.
   */
  private suspend fun createOrUpdateAccount(clock: Clock, overriddenToken: String, tbeMachineConfig: TbeMachineConfig) {
    // A failed lookup yields the per-server placeholder account, which then replaces the others.
    val account = requestUserDetails(
      baseUrl = tbeMachineConfig.tbeServerUrl,
      warnOnFailed = true,
      authorizationHeader = overriddenToken,
    ).copy(
      lastRefreshedAt = clock.now(),
      refreshExpiresIn = null
    )

    // logout all other accounts
    accounts.value.filter {
      // Only an account with the same id and the same server URL survives.
      it.id != account.id || it.tbeServerUrl != account.tbeServerUrl
    }.forEach {
      logout(it.id)
    }

    updateAccount(account.id){ account }
  }
}
