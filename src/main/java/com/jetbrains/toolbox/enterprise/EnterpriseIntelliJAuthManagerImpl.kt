/*
 * Answers an IDE's request for an enterprise access token: it gets the token from the signed-in
 * enterprise account, refreshing it if needed, and adds extra headers and proxy details. It then
 * posts the result as JSON to the callback URL given in the request. handleCommand runs
 * grabEnterpriseToken first and deliverResponse second, and grabEnterpriseToken turns every
 * failure except cancellation into an Error value, so a reply is always attempted. Proxy details
 * come from the user's settings for manual HTTP or SOCKS, or are read back from a download
 * session's HTTP client for System and Automatic modes.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.allHeadersFrom
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.Reader
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * Keeps no mutable state of its own, so each request reads the current config, account and proxy
 * settings afresh.
 */
internal class EnterpriseIntelliJAuthManagerImpl(
    private val accountManager: AccountManager,
    private val config: EnterpriseConfigManager,
    private val downloadManager: DownloadManager,
    private val settingsManager: SettingsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val intelliJResponseManager: IntelliJResponseManager,
    private val customHeaderContributors: List<CustomHeaderContributor>,
    private val clock: Clock
) : EnterpriseIntelliJAuthManager {


    /**
     * encodeDefaults makes fields left at their default values still appear in the posted JSON,
     * and the other flags relax parsing and format the output.
     */
    private val json = Json {
        this.ignoreUnknownKeys = true
        this.isLenient = true
        this.prettyPrint = true
        this.encodeDefaults = true
    }

    /**
     * Exceptions from delivery are logged, not rethrown, so only coroutine cancellation escapes
     * this method.
     */
    override suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest) {
        Logger.info("Starting to handle IDE token request")
        val res = grabEnterpriseToken(request.requireNew)
        deliverResponse(request, res)
    }

    private suspend fun grabEnterpriseToken(requireNew: Boolean): EnterpriseIntelliJAuthResponse {
        try {
            // The IllegalStateException from checkNotNull is not a login or network exception, so
            // the caller gets an OTHER_ERROR response carrying this message.
            checkNotNull(config.config.value) { "No active Enterprise organization is available." }

            Logger.info("Awaiting active Enterprise Account")
            val enterpriseAcc = accountManager.enterprise
            // If no account turns up within 30 seconds, withTimeoutOrNull yields null, and the
            // thrown LoginRequiredException becomes a LOGIN_REQUIRED error.
            val acc = withTimeoutOrNull(30.seconds) {
                awaitEnterpriseAccount(enterpriseAcc)
            } ?: throw LoginRequiredException("No active Enterprise Account.")

            Logger.info("Fetching token")

            val token = if (requireNew) {
                enterpriseAcc.getAuth(acc.id, true)
            } else {
                val token = enterpriseAcc.getAuth(acc.id, false)
                val expiresAt = token.expiresAt
                // A cached token is refreshed if it expires within a minute: with now 12:00:00, an
                // expiresAt of 12:00:40 is earlier than 12:01:00, so it is refetched, while
                // 12:05:00 is kept. A token with no expiresAt is always kept.
                if (expiresAt != null && (expiresAt < clock.now() || clock.now() + 1.minutes > expiresAt)) {
                    Logger.info("Refreshing token which is expired or is close to its expiration time. expiresAt=$expiresAt")
                    enterpriseAcc.getAuth(acc.id, true)
                } else {
                    token
                }
            }

            Logger.info("Fetched token will expire at ${token.expiresAt}")
            // Bearer tokens are handed over as the token itself; any other scheme goes as an Authorization header
            val headers = if (token.header.startsWith("Bearer ")) {
                allHeadersFrom(customHeaderContributors)
            } else {
                allHeadersFrom(customHeaderContributors) + ("Authorization" to token.header)
            }
            // For header "Bearer abc" the token sent is "abc". Any other header is sent whole,
            // both as the token and as the Authorization header.
            return EnterpriseIntelliJAuthResponse.Success(
                token.header.removePrefix("Bearer "),
                token.expiresAt ?: (clock.now() + 5.minutes),
                headers,
                proxySettings()
            )
        } catch (t: LoginRequiredException) {
            Logger.warn(t, "Failed to get JetBrains IDE Services access token. Login Required.")

            return EnterpriseIntelliJAuthResponse.Error(
                EnterpriseIntelliJAuthResponse.Error.Type.LOGIN_REQUIRED,
                "Failed to get JetBrains IDE Services access token. ${t.message}"
            )
        } catch (e: NetworkConnectivityException) {
            Logger.warn(e, "Failed to get JetBrains IDE Services access token. Network error.")

            return EnterpriseIntelliJAuthResponse.Error(
                EnterpriseIntelliJAuthResponse.Error.Type.CONNECTION_ERROR,
                "Failed to get JetBrains IDE Services access token. ${e.message}"
            )
        } catch (t: Throwable) {
            // The Throwable catch also traps CancellationException, and ensureActive rethrows it
            // if this coroutine was cancelled, so cancellation is not reported as an error
            // response.
            currentCoroutineContext().ensureActive()

            Logger.warn(t, "Failed to get JetBrains IDE Services access token.")

            return EnterpriseIntelliJAuthResponse.Error(
                EnterpriseIntelliJAuthResponse.Error.Type.OTHER_ERROR,
                "Failed to get JetBrains IDE Services access token. ${t.message}"
            )
        }
    }

    private suspend fun deliverResponse(req: EnterpriseIntelliJAuthRequest, resData: EnterpriseIntelliJAuthResponse) {
        try {
            val body = json.encodeToString(EnterpriseIntelliJAuthResponse.serializer(), resData)
                .toRequestBody("application/json".toMediaType())
            val builder = Request.Builder()
                .post(body)
                .url(req.callbackUrl)
                .header("User-Agent", Build.userAgent)
                .header("Authorization", req.callbackToken)
                .header("Connection", "close")

            val request = builder.build()
            // use closes the response on both paths. A non-2xx reply is only logged together with
            // its body text, and the response is not retried.
            intelliJResponseManager.httpClient.newCall(request).await().use {
                if (it.isSuccessful) {
                    Logger.info("Delivered enterprise token to ${request.url}")
                } else {
                    val msg = it.body?.charStream()?.use(Reader::readText)
                    Logger.info("Failed to deliver Enterprise token to ${request.url}. IDE response ${it.code} with message: $msg")
                }
            }
        } catch (e: Exception) {
            // As in grabEnterpriseToken, cancellation is rethrown while any other failure is only
            // logged.
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Failed to deliver Enterprise token")
        }
    }

    /**
     * Detects the proxy settings to hand over to the IDE, or null if no usable proxy is configured.
     */
    internal suspend fun proxySettings(): EnterpriseIntelliJAuthResponse.Success.ProxySettings? {
        val settings = settingsManager.settings.value.proxy
        // HTTP and SOCKS return the host, port and credentials from settings directly. System and
        // Automatic leave the proxy resolution to the client of a new download session.
        val http = when (settings.type) {
            ProxyType.Disabled -> return null
            ProxyType.HTTP, ProxyType.SOCKS ->
                return EnterpriseIntelliJAuthResponse.Success.ProxySettings(
                    toResponseProxyType(settings.type) ?: return null,
                    null,
                    settings.host,
                    settings.port,
                    settings.auth.username,
                    this.settingsManager.proxyPassword
                )

            ProxyType.System, ProxyType.Automatic -> downloadManager.createSession()
        }


        // An explicit proxy on the client wins; otherwise the selector is asked. Proxy.NO_PROXY
        // has a null address, so the cast fails and no settings are returned.
        val proxy = http.httpClient.proxy ?: trySelect(http.httpClient.proxySelector) ?: return null
        val inetSock = (proxy.address() as? InetSocketAddress) ?: return null
        // A DIRECT proxy maps to null, so only HTTP and SOCKS proxies are reported.
        val responseType = toResponseProxyType(proxy.type() ?: return null) ?: return null

        return EnterpriseIntelliJAuthResponse.Success.ProxySettings(
            responseType,
            if (settings.type == ProxyType.Automatic) settings.configurationUrl else null,
            inetSock.hostName,
            inetSock.port,
            settings.auth.username,
            this.settingsManager.proxyPassword
        )
    }

    /**
     * An empty selection gives null through firstOrNull, and any exception, such as a malformed
     * server URI, is logged at debug level and also gives null.
     */
    private fun trySelect(selector: ProxySelector): Proxy? {
        return try {
            // try figure out some proxy for this host
            val tbeServerUrl = this.enterpriseConfigManager.config.value?.machineConfig?.tbeServerUrl
            // When no server URL is configured, the fixed fallback address is used for proxy
            // selection.
            selector.select(URI(tbeServerUrl ?: "https://jetbrains.com")).firstOrNull()
        } catch (t: Throwable) {
            Logger.debug(t)
            null
        }
    }

    /**
     * Maps the settings enum, so Disabled, System and Automatic give null.
     */
    private fun toResponseProxyType(proxyType: ProxyType): EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType? {
        return when (proxyType) {
            ProxyType.HTTP -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.HTTP
            ProxyType.SOCKS -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.SOCKS
            else -> null
        }
    }

    /**
     * Maps java.net.Proxy.Type, so DIRECT gives null.
     */
    private fun toResponseProxyType(proxyType: Proxy.Type): EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType? {
        return when (proxyType) {
            Proxy.Type.HTTP -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.HTTP
            Proxy.Type.SOCKS -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.SOCKS
            else -> null
        }
    }
}

/** Suspends until the organisation's account is signed in. */
private suspend fun awaitEnterpriseAccount(provider: ToolboxEnterpriseAccountProvider): ToolboxEnterpriseAccount =
    provider.activeAccount.filterNotNull().first()
