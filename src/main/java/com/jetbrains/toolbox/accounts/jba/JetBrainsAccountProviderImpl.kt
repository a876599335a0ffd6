/*
 * Manages JetBrains Account sign-in on top of a shared account-provider base. It builds the OAuth
 * settings for a login, turns returned tokens into account records, and keeps the stored
 * active-account setting and the IntelliJ user id in step with them. The active account is the
 * first entry of the inherited accounts list. handle and handleCredentials log out a current
 * account before storing a different one. logout clears the settings and the IntelliJ id only when
 * the active account is the one removed. At load time tryLoadAccounts keeps one account and
 * removes any others after a delay.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.belongsToDomain
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.settings.JetBrainsAccountSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.URI
import java.util.Base64
import java.util.UUID
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class JetBrainsAccountProviderImpl(
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val jbaConfig: JetBrainsAccountConfig,
    private val settingsManager: SettingsManager,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    clientProvider: ClientProvider,
    authManager: AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>,
    coroutineScope: CoroutineScope
) : AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
    "JetBrains Account",
    "JetBrains Account",
    "toolbox",
    "jba",
    downloadManager,
    clock,
    clientProvider,
    authManager,
    coroutineScope
),
    JetBrainsAccountProvider {
    /**
     * The active account is whichever account heads the inherited accounts list, or null when that
     * list is empty.
     */
    override val activeAccount: StateFlow<JetBrainsAccount?> = accounts.mapState { it.firstOrNull() }
    override fun updateAccountTimestamp(
        account: JetBrainsAccount,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?
    ): JetBrainsAccount {
        // A null lastRefreshedAt keeps the stored time, but refreshExpiresIn is always replaced,
        // so passing null clears it.
        val newTime = lastRefreshedAt ?: account.lastRefreshedAt
        return account.copy(lastRefreshedAt = newTime, refreshExpiresIn = refreshExpiresIn)
    }

    override suspend fun updateAccountFromAuth(
        account: JetBrainsAccount,
        auth: String
    ): JetBrainsAccount {
        // Strips a leading "Bearer " before parsing, and any claim missing from the token keeps
        // the account's current value.
        val idToken = auth.removePrefix("Bearer ").parseOIDCToken()

        return account.copy(
            fullName = idToken.fullName ?: account.fullName,
            email = idToken.email ?: account.email,
            linkedEmails = idToken.linkedEmails ?: account.linkedEmails
        )
    }

    /**
     * Yields the active account only for hosts under jetbrains.com or toolbox.app, or for exactly
     * the host of the configured base URL; with no active account every URI gives null.
     */
    override fun getAccountToInterceptUri(uri: URI): JetBrainsAccount? = activeAccount.value?.takeIf {
        uri.belongsToDomain("jetbrains.com")
                || uri.belongsToDomain("toolbox.app")
                || uri.host == URI.create(jbaConfig.jbaBaseUrl).host
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val accessToken = JetBrainsAccountSecureToken(token, authConfig.requestId)
        val decoded = accessToken.idToken.parseOIDCToken()
        // The id falls back to the subject claim when the token has no account id, and the email
        // falls back to the subject claim in the same way.
        val account = JetBrainsAccount(
            decoded.accountId ?: decoded.sub,
            decoded.fullName ?: "",
            decoded.jbaLogin,
            decoded.email ?: decoded.sub,
            decoded.linkedEmails ?: emptyList(),
            lastRefreshedAt = clock.now(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        // Any current account is logged out before the add, even one with the same id, which
        // clears its settings and IntelliJ id before they are written again below.
        activeAccount.value?.let { logout(it.id) }
        add(account, accessToken, authConfig)
        settingsManager.updateSettings {
            it.copy(jetBrainsAccount = JetBrainsAccountSettings(account.id))
        }

        intellijPreferenceManager.setIntelliJUserId(
            decoded.accountUid,
            accessToken.idToken
        )
        // The pending login is cancelled only after the account, settings and IntelliJ id are all
        // in place.
        cancelLogin()
    }

    override suspend fun tryHandleIDEToken(ideToken: String): Boolean {
        // The IDE token is Base64 text of an OAuth2 JSON response; any decoding or parsing failure
        // emits a malformed-token event, cancels the login and returns false.
        val oauthToken = try {
            jsonx.decodeFromString<OAuth2Response>(
                OAuth2Response.serializer(),
                String(Base64.getDecoder().decode(ideToken), Charsets.UTF_8)
            )
        } catch (ex: Exception) {
            Logger.error(ex, "Malformed IDE authorization token")
            _authEvent.emit(AuthEvent.MalformedToken(this))
            cancelLogin()

            return false
        }

        // A failure while handling the token is logged, cancels the login and returns false;
        // coroutine cancellation still propagates.
        return try {
            handle(oauthToken)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            Logger.error(ex, "Failed to handle IDE authorization token")
            cancelLogin()
            false
        }
    }

    override fun initiateLogin(manual: Boolean): String {
        val redirectUri = if (manual) jbaConfig.urls.value.manualRedirectUri else
            listOf("jetbrains://", "toolbox", "/jba", "/auth").joinToString("")

        // Scopes are joined with an already encoded space, giving
        // "offline_access%20openid%20r_assets%20r_ide_auth".
        val authParams = mapOf(
            "client_id" to jbaConfig.oAuthClientId,
            "response_type" to "code",
            "scope" to listOf("offline_access", "openid", "r_assets", "r_ide_auth").joinToString("%20")
        )

        val tokenParams = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to jbaConfig.oAuthClientId
        )

        // Each login gets a fresh random session id as its request id, which handle later stores
        // in the secure token.
        val sessionId = UUID.randomUUID().toString()
        Logger.info("Creating session ID '$sessionId'")
        val urls = jbaConfig.urls.value
        val config = AuthConfiguration(
            authUrl = urls.authUrl,
            redirectUrl = redirectUri,
            tokenUrl = urls.tokenUrl,
            authParams = authParams,
            tokenParams = tokenParams,
            manual = manual,
            baseUrl = jbaConfig.jbaBaseUrl,
            requestId = sessionId
        )
        return initiateLogin(config)
    }

    override suspend fun handleCredentials(
        account: JetBrainsAccount,
        authorization: AuthToken
    ) {
        // Only a different active account is logged out first; an account with the same id is
        // replaced in place and its credentials are cached again.
        if (activeAccount.value?.id != account.id) {
            activeAccount.value?.let { logout(it.id) }
        }
        updateAccount(account.id) { account }
        authManager.cache(account.id, authorization)
    }

    override suspend fun logout(id: String) {
        // The active account is read before super.logout, because removing an account changes the
        // list it is derived from.
        val activeAccount = activeAccount.value
        super.logout(id)
        if (activeAccount?.id == id) {
            settingsManager.updateSettings { it.copy(jetBrainsAccount = JetBrainsAccountSettings()) }
            intellijPreferenceManager.removeIntelliJUserId()
        }
    }

    override fun tryCast(account: Account): JetBrainsAccount? = account as? JetBrainsAccount

    override fun tryLoadAccounts(accounts: List<Account>) {
        val jbaAccounts = accounts.mapNotNull(::tryCast)
        // With no JetBrains accounts among those loaded, the stored active-account setting is
        // reset and nothing else happens.
        if (jbaAccounts.isEmpty()) {
            settingsManager.updateSettings {
                it.copy(jetBrainsAccount = JetBrainsAccountSettings())
            }
            return
        }

        // Prefers the account named in settings and falls back to the first loaded one; for
        // example, with accounts A and B and setting B, B is kept.
        val defaultJba = settingsManager.settings.value.jetBrainsAccount
            .let { settings -> jbaAccounts.find { it.id == settings.active } }
            ?: jbaAccounts.first()

        settingsManager.updateSettings {
            it.copy(jetBrainsAccount = JetBrainsAccountSettings(defaultJba.id))
        }

        updateAccount(defaultJba.id) { defaultJba }
        // After a 10-second delay, an event naming the kept account is emitted first, and then
        // each extra account is removed from the auth manager.
        val extraAccounts = jbaAccounts.filter { it != defaultJba }
        if (extraAccounts.isNotEmpty()) {
            coroutineScope.launch {
                delay(10_000L)

                _authEvent.emit(AuthEvent.ExtraAccountsRemoved(this@JetBrainsAccountProviderImpl, defaultJba))
                extraAccounts.forEach {
                    authManager.remove(it.id)
                }
            }

        }
    }
}
