/*
 * Signs users in through an OAuth2 authorization-code flow, keeps the signed-in accounts in a
 * state flow, and adds their authorization headers to outgoing HTTP requests. A login starts in
 * initiateLogin, which stores a pending OAuth2Client; the redirect URI or a supplied code then
 * reaches handle(response), which exchanges the code for a token and passes it to the subclass's
 * handle(token, ...), which can record the account with add. Tokens are kept by authManager, while
 * _accounts and _authClient hold the shared state. getAuth and the interceptor read tokens,
 * refresh them when stale or rejected, and expire the stored account when no token can be found.
 * Refresh events from authManager update accounts in the background.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.toOAuthResponse
import com.jetbrains.toolbox.common.coroutines.flow.getAndUpdateInPlace
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager

import java.io.IOException
import java.net.URI

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import org.tinylog.kotlin.Logger

/**
 * A is the concrete account type and SAT the secure token type stored for it; subclasses supply
 * casting, timestamp updates, token handling and URI-to-account matching.
 */
abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
  val id: String,
  override val displayName: String,
  private val urlHost: String,
  private val urlPrefix: String,
  protected val downloadManager: BasicDownloadManager,
  protected val clock: Clock,
  private val clientProvider: ClientProvider,
  authManager: AuthManager<A, in SAT>,
  protected val coroutineScope: CoroutineScope,
) : AccountProvider<A> {

  /**
   * The constructor accepts a manager declared for SAT or a supertype of it; the cast removes the
   * in-projection so the manager's members can be used without projection.
   */
  @Suppress("UNCHECKED_CAST")
  val authManager: AuthManager<A, SAT> = authManager as AuthManager<A, SAT>

  /**
   * The pending login attempt; null when no login is in progress, it was cancelled, or it timed
   * out.
   */
  private val _authClient: MutableStateFlow<OAuth2Client?> = MutableStateFlow(null)
  /**
   * Exposes only the pending client's base URL, null when no login is pending.
   */
  override val authState: StateFlow<String?> = _authClient.mapState { it?.baseUrl }

  /**
   * Every change goes through updateAccount, which matches entries by id.
   */
  private val _accounts: MutableStateFlow<List<A>> = MutableStateFlow(listOf())
  override val accounts: StateFlow<List<A>> = _accounts.asStateFlow()

  /**
   * With no replay or buffer, emit suspends until current subscribers receive the event and drops
   * it when there are none, which is why add and logout emit from a separate coroutine.
   */
  val _authEvent: MutableSharedFlow<AuthEvent> = MutableSharedFlow()
  override val authEvent: SharedFlow<AuthEvent> = _authEvent.asSharedFlow()

  /**
   * The collector runs for as long as coroutineScope lives.
   */
  init {
    coroutineScope.launch {
      authManager.refreshFlow.collect { event ->
        // Events without an account id apply to the only known account, if there is exactly one
        val accountId = event.accountId
          ?: accounts.value.singleOrNull()?.id ?: return@collect
        // An event for an id that is not in the list is ignored.
        val account = getAccount(accountId) ?: return@collect
        // Each update runs in its own coroutine so a slow one does not hold up later events. It reads
        // the token the event announces: refreshing again here would announce another, endlessly.
        // An account expired or signed out meanwhile is left as it now is.
        coroutineScope.launch {
          val refreshed = this@AccountProviderImpl.authManager.get(account)
          if (refreshed is LookupResult.Found<AuthToken>) {
            // The default keeps the account unchanged; subclasses may derive fields from the
            // header.
            val updated = updateAccountFromAuth(account, refreshed.value.header)
            // The update is applied only if the stored account still equals the snapshot read
            // before the lookup.
            updateAccount(updated.id) { current -> if (current == account) updated else current }
          }
        }
      }
    }
  }

  /**
   * Returns null for accounts that belong to another provider, which tryLoadAccounts then skips.
   */
  protected abstract fun tryCast(account: Account): A?
  protected abstract fun updateAccountTimestamp(
    account: A,
    lastRefreshedAt: Instant?,
    refreshExpiresIn: Duration?
  ): A

  protected open suspend fun updateAccountFromAuth(account: A, auth: String): A = account

  protected abstract suspend fun handle(token: OAuth2Token, authConfiguration: AuthConfiguration)

  /**
   * A null result sends the request out without an authorization header.
   */
  protected abstract fun getAccountToInterceptUri(uri: URI): A?

  protected fun updateAccount(id: String, update: (A?) -> A?): A? = _accounts.getAndUpdateInPlace(update) { it.id == id }

  /**
   * The token is stored before the account is published, so a caller that sees the new account can
   * already look up its token.
   */
  protected suspend fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
    authManager.store(account.id, token)
    updateAccount(account.id) { account }
    coroutineScope.launch {
      _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration))
    }
  }

  /**
   * Returns true only if the code exchange and the subclass handler both succeed.
   */
  protected suspend fun handle(response: OAuth2Response): Boolean {
    val client = _authClient.value ?: run {
      Logger.warn("Client doesn't exist, but got response, for provider $displayName")
      return false
    }
    return withContext(downloadManager.createSession()) {
      try {
        val token = client.fetchFromCode(response)
        handle(token, client.authConfiguration)
        true
      } catch (ex: AuthorizationRejectionException) {
        cancelLogin()
        // Unlike add and logout, the Rejected event is emitted inline, so this call waits for
        // subscribers.
        _authEvent.emit(AuthEvent.Rejected(this@AccountProviderImpl))
        val source = client.baseUrl ?: "an unknown host"
        Logger.warn(ex, "The authorization request to $source was rejected")
        false
      } catch (ex: Throwable) {
        // catch Throwable also catches CancellationException; ensureActive rethrows it when this
        // coroutine was cancelled, so cancellation is not logged as a login failure.
        coroutineContext.ensureActive()
        cancelLogin()
        val source = client.baseUrl ?: "an unknown host"
        Logger.error(ex, "Failed to log in to $source due to an unhandled error")
        false
      }
    }
  }

  /**
   * forceRefresh skips the stored token; otherwise a token whose expiresAt is already past is
   * refreshed, for example one that expired a minute ago.
   */
  override suspend fun getAuth(id: String, forceRefresh: Boolean): AuthToken {
    val account = getAccount(id) ?: throw LoginRequiredException("No such account: $id")
    if (account.expired) throw LoginRequiredException("Session has expired for account: $id")

    val result = if (forceRefresh) {
      authManager.refreshAndGet(account)
    } else {
      val authHeaderResponse = authManager.get(account)
      if (authHeaderResponse !is LookupResult.Found<AuthToken>) {
        authHeaderResponse
      } else {
        val expiresAt = authHeaderResponse.value.expiresAt
        // A token without expiresAt is treated as still valid.
        if (expiresAt != null && expiresAt < clock.now()) {
          authManager.refreshAndGet(account)
        } else authHeaderResponse
      }
    }
    return when (result) {
      is LookupResult.Found<AuthToken> -> result.value
      is LookupResult.NotFound<AuthToken> -> {
        // A missing token expires the account before login is demanded (one signed in again during
        // the lookup, whose new token it never saw, is left as is).
        expire(account)
        throw LoginRequiredException(result.message)
      }
      is LookupResult.Unavailable<AuthToken> -> throw NetworkConnectivityException(result.message)
    }
  }

  /**
   * Each call replaces any pending client, so only the latest attempt's response is accepted.
   */
  protected fun initiateLogin(authConfiguration: AuthConfiguration): String {
    val client = clientProvider.createClient(authConfiguration)
    _authClient.value = client
    val authUrl = client.getAuthUrl()
    // Drop the pending login attempt once it has been open for too long
    coroutineScope.launch {
      delay(LOGIN_ATTEMPT_TTL)
      // compareAndSet clears only this attempt, so a newer login started during the 15 minutes is
      // not dropped by the older timer.
      _authClient.compareAndSet(client, null)
    }
    return authUrl
  }

  /**
   * LoggedOut is emitted only if an account with this id was present.
   */
  override suspend fun logout(id: String) {
    val account = updateAccount(id) { null }
    authManager.remove(id)
    coroutineScope.launch {
      account?.let { _authEvent.emit(AuthEvent.LoggedOut(this@AccountProviderImpl, it)) }
    }
  }

  override fun canHandle(uri: URI): Boolean {
    return uri.host == urlHost && uri.path.startsWith("/$urlPrefix")
  }

  override suspend fun handle(uri: URI) {
    handle(uri.toOAuthResponse())
  }

  /**
   * The state query parameter comes from the newly built authorization URL, so it matches the
   * pending client; it is null if that URL does not parse.
   */
  suspend fun login(authConfiguration: AuthConfiguration, code: String): Boolean {
    val authUrl = initiateLogin(authConfiguration)
    val uri = authUrl.toUriOrNull()

    return handle(
      OAuth2Response(
        uri?.parseQuery()?.get("state"),
        code,
        null,
        null,
        null,
        authConfiguration.redirectUrl
      )
    )
  }

  /**
   * Accounts of other types are skipped.
   */
  override fun tryLoadAccounts(accounts: List<Account>) {
    accounts.mapNotNull { tryCast(it) }.forEach { account ->
      updateAccount(account.id) { account }
    }
  }

  /**
   * Already expired accounts are left untouched, so the first expiry timestamp is kept; so is an
   * account stored anew (signed in again) since [account] was read for the failed token lookup.
   */
  private fun expire(account: A) {
    updateAccount(account.id) {
      it?.let { current ->
        if (!current.expired && current == account) {
          // Records now as the last refresh with a zero refresh lifetime.
          updateAccountTimestamp(current, clock.now(), Duration.ZERO)
        } else current
      }
    }
  }

  // Adds the account's authorization header and retries once with a refreshed one on 401
  override val interceptor: AuthInterceptor = AuthInterceptor {
    val originalRequest = it.request()
    // Requests that already carry an Authorization header pass through unchanged.
    if (originalRequest.header("Authorization") != null) return@AuthInterceptor it.proceed(originalRequest)
    val uri = originalRequest.url.toUri()
    // The account as stored before its token is looked up, which a failed lookup may expire
    val account = getAccountToInterceptUri(uri)?.let { active -> getAccount(active.id) ?: active }
      ?: return@AuthInterceptor it.proceed(originalRequest)
    Logger.trace { "Intercepting request to '$uri' using account ${account.id}" }
    // OkHttp interceptors are synchronous, so the suspending lookup blocks the calling thread.
    when (val result = runBlocking { authManager.get(account) }) {
      is LookupResult.Found<AuthToken> -> {
        val originalAuthToken = result.value
        val newRequest = originalRequest.newBuilder().header("Authorization", originalAuthToken.header).build()
        val originalResponse = it.proceed(newRequest)
        if (originalResponse.code != 401) return@AuthInterceptor originalResponse
        // OkHttp requires the earlier response to be closed before proceed is called again.
        originalResponse.close()
        when (val refreshResult = runBlocking { authManager.refreshAndGet(account, originalAuthToken) }) {
          is LookupResult.Found<AuthToken> -> {
            val refreshedAuth = refreshResult.value
            // addHeader is used on a copy of the original request, which has no Authorization
            // header (checked above), so it ends up with exactly one.
            val patchedRequest = originalRequest.newBuilder().addHeader(
              "Authorization", refreshedAuth.header
            ).build()
            val patchedResponse = it.proceed(patchedRequest)
            // After a second 401 the account is expired, but the response is still returned to the
            // caller.
            if (patchedResponse.code == 401) {
              Logger.error("Request to '$uri' failed with 401 after refreshing the authorization header; expiring the session")
              expire(account)
            }
            patchedResponse
          }
          is LookupResult.NotFound<AuthToken> -> {
            val msg = "Couldn't refresh authorization header: ${refreshResult.message}"
            Logger.error(msg)
            expire(account)
            // A synthetic empty 401 reports the failure to the caller without sending the request
            // again.
            Response.Builder().code(401).message(msg).protocol(Protocol.HTTP_1_1)
              .header("Content-Length", "0")
              .header("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
              .request(newRequest).body(ByteArray(0).toResponseBody())
              .build()
          }
          is LookupResult.Unavailable<AuthToken> -> {
            // An IOException reaches OkHttp callers as an ordinary call failure, and the account
            // is not expired.
            throw IOException("couldn't get authorization header due to network issues: ${refreshResult.message}")
          }
        }
      }
      is LookupResult.NotFound<AuthToken> -> {
        val msg = "Couldn't get authorization header: ${result.message}"
        Logger.error(msg)
        expire(account)
        Response.Builder().code(401).message(msg).protocol(Protocol.HTTP_1_1)
          .header("Content-Length", "0")
          .header("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
          .request(originalRequest).body(ByteArray(0).toResponseBody())
          .build()
      }
      is LookupResult.Unavailable<AuthToken> -> {
        throw IOException("couldn't get authorization header due to network issues: ${result.message}")
      }
    }
  }

  /**
   * Lifetime of a pending login attempt, started in initiateLogin.
   */
  private val LOGIN_ATTEMPT_TTL = 15.minutes

  override fun cancelLogin() {
    // A redirect that arrives later is then logged and rejected by handle(response).
    _authClient.value = null
  }
}
