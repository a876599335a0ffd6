/*
 * Drives a full account sign-in against a local sign-in server started on loopback, using the
 * app's own network, account and licence modules in a Koin application. The refresher, the tool
 * provider and the image manager are replaced by inert objects. The account settings are pointed
 * at the server before anything asks for a URL. signIn fetches the login page without following
 * redirects and hands the redirect to the account manager as the URL-scheme handler would. It then
 * waits for the provider's LoggedIn event. Each test gets its own temp folder, scope and Koin app,
 * and stop closes them.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.licensing.JBALicenseInfo
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.licensing.SalesCode
import com.jetbrains.toolbox.licensing.jba.licensesJbaModule
import com.jetbrains.toolbox.licensing.licenseModule
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.settings.InternalJetBrainsAccountSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.testMachineModule
import com.jetbrains.toolbox.testSettingsManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The vendor account through the app's account, network and licence modules, against the sign-in
 * stand-in (stubs/src/stubs/signin) on loopback, whose tokens live [TOKEN_LIFETIME] seconds.
 */
class JetBrainsAccountSignInTest {
    companion object {
        /**
         * Kept short so that the expiry wait in the first test stays brief: it sleeps
         * TOKEN_LIFETIME * 1_000 + 500 = 2500 ms, which puts the first token past its lifetime.
         */
        private const val TOKEN_LIFETIME = 2
        /**
         * Lazy and in the companion, so the server is started once on first use, by the settings
         * below, and both tests share the same base URL.
         */
        private val base by lazy {
            // Binding port 0 lets the OS choose a free port, which is released at once so the
            // server can bind it.
            val port = ServerSocket(0).use { it.localPort }
            stubs.signin.main(arrayOf("$port", "$TOKEN_LIFETIME"))
            "http://127.0.0.1:$port"
        }
    }

    /**
     * SupervisorJob keeps one failed child, such as the auth-event wait, from cancelling the
     * others; stop cancels the scope after the Koin app is closed.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val dir = Files.createTempDirectory("jba").toOkioPath()
    private val fs = FileSystem.SYSTEM
    private val refreshStatus = MutableStateFlow<ApplicationsRefreshStatus>(ApplicationsRefreshStatus.Initial)
    /**
     * Built before the Koin app so that the same instance can be registered as the
     * SettingsManager; reading base here is what starts the server.
     */
    private val settings = testSettingsManager(dir, KeychainImpl(selectBackend(dir.toFile(), null), scope), scope, fs).apply {
        // The internal setting that points the account's URLs at this machine.
        updateSettings { it.copy(internal = it.internal.copy(jetbrains_account = InternalJetBrainsAccountSettings(base, ""))) }
    }

    /**
     * koinApplication gives an isolated container that app.close() tears down, without touching a
     * global Koin context.
     */
    private val app = koinApplication {
        modules(networkModule, accountsJbaModule, accountsJbaKeychainAuthManagerModule, licenseModule, licensesJbaModule, testMachineModule(dir, scope, fs), module {
            single<Keychain> { KeychainImpl(selectBackend(dir.toFile(), null), scope) }
            single<SettingsManager> { settings }
            single { IntellijPreferenceManager(scope) }
            factory { ClientProvider(SecurityCodeProvider(), get()) }
            // This refresher never refreshes; its status is the test's refreshStatus flow, which
            // the second test sets by hand.
            single<ApplicationsRefresher> {
                object : ApplicationsRefresher {
                    override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {}
                    override val status = refreshStatus
                    override val isRefreshing = MutableStateFlow(false)
                }
            }
            single<AvailableToolProvider> {
                object : AvailableToolProvider {
                    override val state = MutableStateFlow(AvailableTools.empty)
                    override suspend fun awaitRemoteFeedUpdate() {}
                }
            }
            single<CacheManagerFactory> {
                // A JDK dynamic proxy answers every ImageManager call with null, which serves as
                // long as the cache manager never needs a real image.
                val images = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageManager::class.java)) { _, _, _ -> null }
                CacheManagerFactoryImpl(fs, images as ImageManager, get(), scope)
            }
        })
    }
    private val provider = app.koin.get<JetBrainsAccountProvider>()
    /**
     * Built directly with only this provider, so canHandle and handle route the redirect to it;
     * its account list is stored in the temp folder.
     */
    private val accountManager = AccountManagerImpl(dir / "accounts.json", listOf(provider), scope, fs)

    @AfterTest
    fun stop() {
        app.close()
        scope.cancel()
    }

    /**
     * Opens the sign-in page as the browser would and hands its redirect to the URL-scheme handler.
     */
    private suspend fun signIn(): JetBrainsAccount {
        val page = URI(provider.initiateLogin(false)).toURL().openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302's Location header, the callback URI, can be read
        // instead of fetched.
        page.instanceFollowRedirects = false
        assertEquals(302, page.responseCode)
        val callback = URI(page.getHeaderField("Location"))
        assertTrue(accountManager.canHandle(callback), "$callback")
        // The subscription to authEvent is started before handle is called, and the 100 ms delay
        // gives the collector time to start, so the LoggedIn event that handle causes is not
        // missed.
        val event = scope.async { provider.authEvent.first() }
        delay(100)
        accountManager.handle(callback)
        // The wait is bounded to 10 s, and assertIs fails on any AuthEvent other than LoggedIn.
        return assertIs<AuthEvent.LoggedIn>(withTimeout(10_000) { event.await() }).account as JetBrainsAccount
    }

    @Test
    fun `signs in through the browser and the URL scheme, refreshes an expired token, signs out`() = runBlocking<Unit> {
        val account = signIn()
        assertEquals("user-1", account.id)
        assertEquals("user@example.com", account.email)
        assertEquals(account, provider.activeAccount.value)
        assertEquals("user-1", settings.settings.value.jetBrainsAccount.active)
        assertNull(provider.authState.value)

        val first = provider.getAuth(account.id)
        // This waits 2500 ms, 500 past the lifetime, so the stored token has expired by the time
        // the download session asks for it.
        delay(TOKEN_LIFETIME * 1_000L + 500)
        // The licence server rejects the expired token of the fresh sign-in: the request is sent
        // again with a refreshed one, which it refuses as it refuses every licence.
        val (assets, _) = app.koin.get<DownloadManager>().createSession().getAsync("$base/api/assets", 1_000_000L)
        assertEquals(403, (assets as DownloadResult.Failed).code)
        val refreshed = provider.getAuth(account.id)
        // Expiry times are compared rather than token strings: the refreshed token must expire
        // later than the first one and lie in the future.
        assertTrue(refreshed.expiresAt!! > first.expiresAt!!, "an expired token is refreshed before use")
        assertTrue(refreshed.expiresAt!! > Clock.System.now())

        // After logout the active id in settings is the empty string, not null, and getAuth for
        // the same id throws instead of returning the old credentials.
        provider.logout(account.id)
        assertNull(provider.activeAccount.value)
        assertEquals("", settings.settings.value.jetBrainsAccount.active)
        assertFailsWith<LoginRequiredException> { provider.getAuth(account.id) }
    }

    @Test
    fun `tools show no licence from the account's assets while the licence server refuses`() = runBlocking {
        signIn()
        // The tools list asks for the licences, which starts their sources.
        val licenses = app.koin.get<LicenseInfoProvider>()
        // If this status does not change, the licence cache is never written and the polling loop
        // below ends on its 10 s timeout.
        refreshStatus.value = ApplicationsRefreshStatus.Refreshing(ApplicationsRefreshStepId.FEED, ModelUpdateReason.LOGGED_IN)
        // The refusal is cached per source: licenses.json holds the account's (empty) list.
        val cache = dir / "cache" / "licenses.json"
        // Polls every 100 ms for the quoted "jba" key, not just for the file, so the read happens
        // only once the account source's entry has been written.
        withTimeout(10_000) { while (!fs.exists(cache) || "\"jba\"" !in fs.read(cache) { readUtf8() }) delay(100) }
        val collection = licenses.licenseCollection.value
        assertTrue(collection.licenses.none { it is JBALicenseInfo }, "${collection.licenses}")
        // Filtering by product code and sales code and then calling best() gives null when no
        // licence matches, which shows that no tool would show a licence.
        assertNull(collection.filter("IDEA-U", SalesCode("II")).best())
    }
}
