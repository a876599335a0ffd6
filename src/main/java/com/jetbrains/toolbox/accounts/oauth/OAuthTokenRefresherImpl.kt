/*
 * Refreshes an OAuth2 token for an account by posting its stored refresh token to an endpoint
 * described by a configuration that each subclass builds. refresh checks the stored token and
 * picks a request ID, then calls fetchRefreshedToken. It turns a successful reply into the
 * caller's token type through updateToken. A connection failure becomes Unavailable; every other
 * failure becomes NotFound, including thrown errors, error replies and replies that do not parse.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.BlockingCalls
import com.jetbrains.toolbox.network.DownloadResult
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

abstract class OAuthTokenRefresherImpl<A : Account, SAT : SecureAccountToken>(
  private val displayName: String,
  private val downloadManager: BasicDownloadManager,
  private val clock: Clock
) : TokenRefresher<A, SAT> {

  override suspend fun refresh(account: A, previousToken: SAT): LookupResult<SAT> {
    val accountName = "$displayName / ${account.id}"
    Logger.info("Refreshing OAuth token for $accountName using blocking call `${coroutineContext[BlockingCalls] != null}`")

    val refreshToken = previousToken.refreshToken
    // A blank refresh token ends the refresh with NotFound before any session is created or
    // request sent.
    if (refreshToken.isBlank()) {
      Logger.error("OAth token for $accountName can't be refreshed: stored refresh token is blank")
      return LookupResult.NotFound("Stored refresh token is blank")
    }

    val refreshConfiguration = createRefreshConfiguration(account)

    // An ID already stored on the previous token is reused; otherwise a random UUID is made only
    // when the configuration is a RefreshConfigurationImpl with createRequestIdIfAbsent set, and
    // null in every other case.
    val requestId = previousToken.requestId ?: refreshConfiguration.let {
      if (it !is RefreshConfigurationImpl || !it.createRequestIdIfAbsent) null
      else UUID.randomUUID().toString()
    }

    if (requestId != null) {
      Logger.info("Using session ID '$requestId' for $accountName")
    }
    else {
      Logger.debug("No session ID for $accountName")
    }

    return when (val refreshedOauth2Token = fetchRefreshedToken(refreshConfiguration, refreshToken, requestId)) {
      is LookupResult.Found -> {
        Logger.info("OAuth token refresh for $accountName has finished successfully")
        // The request ID is handed to updateToken along with the new token, and refresh reads
        // previousToken.requestId on the next call.
        LookupResult.Found(updateToken(previousToken, refreshedOauth2Token.value, requestId))
      }
      is LookupResult.Unavailable -> {
        Logger.error("OAuth token refresh for $accountName has finished with Unavailable error: ${refreshedOauth2Token.message}")
        LookupResult.Unavailable(refreshedOauth2Token.message)
      }
      is LookupResult.NotFound -> {
        Logger.error("OAuth token refresh for $accountName has finished with NotFound error: ${refreshedOauth2Token.message}")
        LookupResult.NotFound(refreshedOauth2Token.message)
      }
    }
  }

  private suspend fun fetchRefreshedToken(
    config: RefreshConfiguration,
    refreshToken: String,
    requestId: String?
  ): LookupResult<OAuth2Token> {
    // Taken before the request is sent, so the expiry computed below is measured from this moment
    // rather than from when the reply arrived.
    val startTime = clock.now()
    val session = downloadManager.createSession()

    // Map plus lets the right side win, so this refresh token replaces any refresh_token entry the
    // configuration supplies.
    val parameters = config.parameters + mapOf("refresh_token" to refreshToken)
    // Each header is added only when its value is non-null, so a config without authorization and
    // a null request ID send no extra headers.
    val headers = buildMap {
      config.authorization?.let { put("Authorization", it) }
      requestId?.let { put("X-Request-Id", it) }
    }

    val (result, replyData) = try {
      when (config.contentType) {
        ContentType.FORM_URL_ENCODED -> session.post(config.refreshUrl, parameters, headers, true)
        // For JSON bodies every parameter value is sent as a JSON string primitive.
        ContentType.JSON -> session.post(
          config.refreshUrl, JsonObject(parameters.map { it.key to JsonPrimitive(it.value) }.toMap()), headers, true
        )
      }
    }
    catch (e: Exception) {
      // Rethrows cancellation if the coroutine was cancelled, so cancellation is not turned into a
      // NotFound result.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to receive OAuth2 tokens")
      return LookupResult.NotFound("Failed to receive OAuth2 tokens: ${e.message}")
    }

    // The body is decoded as UTF-8 whatever the result, so failure messages below can include the
    // server's reply.
    val responseStr = replyData.toString(Charsets.UTF_8)

    return when (result) {
      is DownloadResult.NotConnected -> {
        LookupResult.Unavailable("Couldn't connect to ${config.refreshUrl}: ${result.error}")
      }

      is DownloadResult.Failed -> {
        LookupResult.NotFound("Failed to refresh OAuth2 token: ${result.error}: $responseStr")
      }

      is DownloadResult.Downloaded -> {
        val reply = try {
          jsonx.parseToJsonElement(responseStr).jsonObject
        }
        catch (e: Exception) {
          return LookupResult.NotFound("Auth server reply <$responseStr> is not a valid JSON object: ${e.message}")
        }

        // A reply with an error key is treated as failure even though the download itself
        // succeeded.
        if (reply.containsKey("error")) {
          return LookupResult.NotFound("Auth server responded with an error: $responseStr")
        }

        try {
          val token = jsonx.decodeFromJsonElement<OAuth2Token>(reply)
          // expiresAt is startTime plus expiresIn, for example a start of 12:00:00 with 3600
          // seconds gives 13:00:00; it stays null when the reply has no expiresIn.
          LookupResult.Found(token.copy(expiresAt = token.expiresIn?.let { startTime + it }))
        }
        catch (e: Exception) {
          return LookupResult.NotFound("Auth server reply <$responseStr> couldn't be parsed to an OAuth2 token: ${e.message}")
        }
      }

      else -> LookupResult.NotFound("Unexpected error: $result")
    }
  }

  /**
   * Supplies the URL, body parameters, content type and optional authorization used for this
   * account's refresh request.
   */
  protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration

  /**
   * Builds the stored token type from the previous token, the freshly parsed OAuth2 token and the
   * request ID used.
   */
  protected abstract fun updateToken(previousToken: SAT, token: OAuth2Token, requestId: String?): SAT
}
