/*
 * Builds the account service's sign-in URLs from the internal settings read once at construction.
 * It then, in the background, fetches the OpenID document and swaps in its authorization and token
 * endpoints. Collectors of urls see the defaults first and the fetched endpoints once they arrive.
 * If the fetch or parse fails, the defaults stay in place.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.tinylog.kotlin.Logger

/**
 * Where the account service lives and which client id the app signs in with, from the internal
 * settings (`jetbrains_account`). The sign-in URLs follow the base URL and are replaced by those
 * of the OpenID configuration at `config_url` once it has been read.
 */
class JetBrainsAccountConfig(
    settingsManager: SettingsManager,
    private val downloadManager: BasicDownloadManager,
    coroutineScope: CoroutineScope,
) {
    /**
     * The settings are read once at construction, so later changes to them are not seen by this
     * object.
     */
    private val settings = settingsManager.settings.value.internal.jetbrains_account

    /**
     * Trailing slashes are cut so that the appended paths don't produce "//". If the settings are
     * absent, the base is empty and every URL below is a bare path such as "/oauth/login".
     */
    val jbaBaseUrl: String = settings?.baseUrl?.trimEnd('/') ?: ""

    val jbaAssetsUrl: String = "$jbaBaseUrl/api/assets"

    val oAuthClientId: String = settings?.oauth2ClientId ?: ""

    /**
     * These URLs all derive from the base URL. Only authUrl and tokenUrl are ever replaced, so
     * manualRedirectUri and signupUrl always keep the base URL.
     */
    private val _urls = MutableStateFlow(
        JBAAuthUrls(
            authUrl = "$jbaBaseUrl/oauth/login",
            tokenUrl = "$jbaBaseUrl/oauth/token",
            manualRedirectUri = "$jbaBaseUrl/oauth/code",
            signupUrl = "$jbaBaseUrl/signup",
        )
    )
    val urls: StateFlow<JBAAuthUrls> = _urls.asStateFlow()

    init {
        // An absent or blank config_url skips the fetch and leaves the defaults in place.
        settings?.configUrl?.takeIf { it.isNotBlank() }?.let { configUrl ->
            coroutineScope.launch {
                val (result, body) = downloadManager.createSession().getAsync(configUrl, 1_000_000L)
                // On a failed download the defaults stay in place.
                if (!result.isSuccessful) {
                    Logger.warn("Couldn't read the account configuration from $configUrl: $result")
                    return@launch
                }
                try {
                    val config = jsonx.decodeFromString(OpenIdConfiguration.serializer(), body.toString(Charsets.UTF_8))
                    // Only the two endpoints change. The other URLs are copied from the current
                    // value.
                    _urls.value = _urls.value.copy(authUrl = config.authorizationEndpoint, tokenUrl = config.tokenEndpoint)
                } catch (e: Exception) {
                    Logger.warn(e, "Malformed account configuration at $configUrl")
                }
            }
        }
    }

    /**
     * Both fields are required, so a document that lacks either fails to decode and is logged as
     * malformed above.
     */
    @Serializable
    private data class OpenIdConfiguration(
        @SerialName("authorization_endpoint") val authorizationEndpoint: String,
        @SerialName("token_endpoint") val tokenEndpoint: String,
    )
}
