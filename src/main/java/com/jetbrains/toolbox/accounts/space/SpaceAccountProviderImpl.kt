/*
 * Provides Space accounts: it builds the OAuth login configuration for an instance URL and, once a
 * token arrives, fetches profile and organization details to register the account. It also
 * re-reads profile data when auth is updated, and reopens the organization data of every stored
 * account after a user-requested application refresh. The methods share the base class's accounts
 * and authState values. authState must hold an instance URL before handle runs, or the token is
 * dropped.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.network.BasicDownloadManager
import java.net.URI
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class SpaceAccountProviderImpl(
    clientProvider: ClientProvider,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    private val spaceDetailsProvider: SpaceDetailsProvider,
    applicationsRefresher: ApplicationsRefresher,
    authManager: AuthManager<SpaceAccount, OAuthSecureToken>,
    coroutineScope: CoroutineScope,
) : AccountProviderImpl<SpaceAccount, OAuthSecureToken>(
    "Space",
    "JetBrains Space",
    "toolbox",
    "space",
    downloadManager,
    clock,
    clientProvider,
    authManager,
    coroutineScope,
),
    SpaceAccountProvider {

    private val encoder = Base64.getEncoder()

    /**
     * HTTP Basic credential made of the client id and secret joined by a colon and then
     * Base64-encoded. It is built once and passed as authHeader with every login configuration.
     */
    private val appAuth: String = "Basic ${
        encoder.encode("${SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID}:${SpaceAccountConstants.SPACE_OAUTH_SECRET}".toByteArray())
            .toString(Charsets.UTF_8)
    }"

    /**
     * Runs for the lifetime of coroutineScope. Each refresh status is mapped to a Boolean and only
     * true values pass the filter. Because collect handles one value at a time, each
     * updateOrganizationDetails call finishes before the next value is taken.
     */
    init {
        // Only refreshes explicitly requested by the user get through
        coroutineScope.launch {
            val userRefreshRequested = flow<Boolean> {
                applicationsRefresher.status.collect(SpaceAccountProviderImplMapCollector(this))
            }
            flow<Boolean> {
                userRefreshRequested.collect(SpaceAccountProviderImplFilterCollector(this))
            }.collect {
                updateOrganizationDetails()
            }
        }
    }

    /**
     * A null lastRefreshedAt keeps the stored instant, but refreshExpiresIn is always overwritten,
     * even with null.
     */
    override fun updateAccountTimestamp(
        account: SpaceAccount,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?
    ): SpaceAccount {
        return account.copy(
            lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn,
        )
    }

    /**
     * Only the name and username are refreshed here; organization fields are left untouched.
     */
    override suspend fun updateAccountFromAuth(account: SpaceAccount, auth: String): SpaceAccount {
        return withContext(downloadManager.createSession()) {
            try {
                val instance = account.instanceUrl
                val profileDetails = spaceDetailsProvider.provideProfileDetails(instance, auth)

                account.copy(
                    firstName = profileDetails.name.firstName,
                    lastName = profileDetails.name.lastName,
                    username = profileDetails.username,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure is only logged, and the account comes back unchanged so
                // callers keep the old data.
                Logger.warn(e, "Couldn't update Space account ${account.id} info")
                account
            }
        }
    }

    /**
     * Matches on the URI host alone, returning the first account whose domain equals it, or null
     * when none does.
     */
    override fun getAccountToInterceptUri(uri: URI): SpaceAccount? =
        accounts.value.firstOrNull { it.domain == uri.host }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        withContext(downloadManager.createSession()) {
            val authSecureToken = OAuthSecureToken(token)
            // Without a pending instance URL the token is ignored and no account is added.
            val instanceUrl: String = authState.value ?: return@withContext
            val authorizationHeader = authSecureToken.authorizationHeader

            // Both fetches run one after the other with no catch, so a failure in either leaves
            // the login pending and propagates to the caller.
            val profileDetails = spaceDetailsProvider.provideProfileDetails(instanceUrl, authorizationHeader)
            val organizationDetails =
                spaceDetailsProvider.provideOrganizationDetails(authorizationHeader, instanceUrl)

            val spaceAccount = SpaceAccount(
                firstName = profileDetails.name.firstName,
                lastName = profileDetails.name.lastName,
                username = profileDetails.username,
                organizationName = organizationDetails.name,
                organizationLogo = organizationDetails.logoIconContent,
                instanceUrl = instanceUrl,
                lastRefreshedAt = clock.now(),
                refreshExpiresIn = token.refreshExpiresIn,
            )

            add(spaceAccount, authSecureToken, authConfig)
            // Clears the pending login only after the account has been stored.
            cancelLogin()
        }
    }

    override fun initiateLogin(instanceUrl: String): String {
        // Scopes are joined with an already percent-encoded space, so this string must not be
        // encoded again.
        val params = mapOf(
            "client_id" to SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID,
            "response_type" to "code",
            "scope" to listOf(
                "global:Profile.View",
                "global:Profile.Edit.2",
                "global:Profile.View.Basic",
                "global:Project.View",
                "global:Project.VcsRead",
                "global:VcsRepository.Read",
                "global:Rd.Settings.View",
                "global:Rd.Workspaces.Create",
                "global:Rd.Workspaces.Manage",
                "global:Profile.PermanentTokens.Create",
                "global:Profile.PermanentTokens.Edit",
            ).joinToString(separator = "%20"),
            "access_type" to "offline",
        )
        val tokenParams = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID
        )
        // Endpoints are formed by appending paths to instanceUrl exactly as given.
        val authorizationUrl = "$instanceUrl/oauth/auth"
        val tokenUrl = "$instanceUrl/oauth/token"
        val authConfiguration = AuthConfiguration(
            params,
            tokenParams,
            authorizationUrl,
            "jetbrains://toolbox/space/auth",
            tokenUrl,
            baseUrl = instanceUrl,
            authHeader = appAuth
        )
        return super.initiateLogin(authConfiguration)
    }

    override fun tryCast(account: Account): SpaceAccount? = (account as? SpaceAccount)

    /**
     * An empty account list returns before any session is created.
     */
    suspend fun updateOrganizationDetails() {
        if (accounts.value.isEmpty()) return

        // coroutineScope suspends until every per-account job finishes. All jobs share one
        // session, and each job catches its own failures, so one failing account does not cancel
        // the rest.
        coroutineScope {
            val session = downloadManager.createSession()
            accounts.value.forEach { account ->
                launch(session) {
                    updateOrganizationIfRequired(account)
                }
            }
        }
    }

    suspend fun updateOrganizationIfRequired(account: SpaceAccount) {
        withContext(downloadManager.createSession()) {
            val accountIdentifier = account.instanceUrl
            Logger.info("Updating organization details for: $accountIdentifier")

            try {
                val auth = getAuth(account.id)
                val authorizationHeader = auth.header
                val organizationDetails =
                    spaceDetailsProvider.provideOrganizationDetails(authorizationHeader, account.instanceUrl)
                // Wraps the stored name and logo so that they can be compared with the fetched
                // details in one check.
                val syncedAccount = OrganizationDetails(account.organizationName, account.organizationLogo)

                if (organizationDetails != syncedAccount) {
                    // Writes only when something differs. If the account was removed in the
                    // meantime, the lambda gets null and returns null.
                    updateAccount(account.id) {
                        it?.copy(
                            organizationName = organizationDetails.name,
                            organizationLogo = organizationDetails.logoIconContent,
                        )
                    }
                }
            } catch (t: Throwable) {
                // Rethrows if this coroutine was cancelled, so that cancellation is not logged as
                // an ordinary failure.
                currentCoroutineContext().ensureActive()
                Logger.warn(t, "Could not update organization details for: $accountIdentifier")
            }
        }
    }
}
