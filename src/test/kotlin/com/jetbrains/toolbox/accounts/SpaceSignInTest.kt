/*
 * Serves the team instance's token, profile, organization and healthcheck endpoints from an
 * in-process HTTP server on a free loopback port, and builds the account provider from the app's
 * own Koin modules with the URL opener and the application refresher replaced. The browser step is
 * played by reading the state parameter from the login URL and handing the account manager a
 * callback URI with a chosen code. The server records every token request form in tokenRequests,
 * and the refuseRefresh and healthcheck flags let a test switch its answers. stop closes the Koin
 * application, the scope and the server.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.space.accountsSpaceModule
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.testMachineModule
import com.jetbrains.toolbox.testSettingsManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * Sign-in, token refresh and sign-out of the team-instance account, through the app's own modules,
 * against a token endpoint served on loopback.
 */
class SpaceSignInTest {
    /**
     * The IO dispatcher matters for the keychain test, whose backend blocks its thread on a latch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the keychain files, the settings, the stored state and accounts.json.
     */
    private val dir = Files.createTempDirectory("accounts").toOkioPath()
    private val fs = FileSystem.SYSTEM
    /**
     * Appended on the server's handler thread and read by the test, hence the synchronized list;
     * its size also numbers the refreshed access tokens.
     */
    private val tokenRequests = Collections.synchronizedList(mutableListOf<Map<String, String>>())
    /**
     * When set, every refresh_token grant gets a 400 invalid_grant.
     */
    private var refuseRefresh = false
    /**
     * While false the healthcheck endpoint answers 404, and the services test expects such an
     * address to be refused.
     */
    private var healthcheck = false
    /**
     * Every URL the app asks to open in a browser, as the stub UrlHandler records it.
     */
    private val opened = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Port 0 lets the system pick a free port, which instanceUrl reads back; a backlog of 0 takes
     * the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One context takes every path; the when below picks the answer by path, and any other
        // path gets 404.
        createContext("/") { exchange ->
            val (code, body) = when (exchange.requestURI.path) {
                "/oauth/token" -> {
                    // Parses the form body: pairs split on "&", the key is the text before the
                    // first "=", the value is URL-decoded; a repeated key keeps its last value.
                    val form = exchange.requestBody.readAllBytes().decodeToString().split("&")
                        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
                    tokenRequests += form
                    // The order matters: refusal is checked before the plain refresh case, and
                    // only a non-refresh request with code "good" gets tokens.
                    when {
                        form["grant_type"] == "refresh_token" && refuseRefresh ->
                            400 to """{"error":"invalid_grant","error_description":"refresh token revoked"}"""
                        // The access token carries the count of token requests so far: after the
                        // code exchange, the first refresh is request 2 and returns "a2".
                        form["grant_type"] == "refresh_token" ->
                            200 to """{"access_token":"a${tokenRequests.size}","token_type":"Bearer","expires_in":3600}"""
                        // expires_in 0 makes the sign-in token expired at once, so the first
                        // getAuth must refresh it.
                        form["code"] == "good" ->
                            200 to """{"access_token":"a1","refresh_token":"r1","token_type":"Bearer","expires_in":0}"""
                        else -> 400 to """{"error":"invalid_grant","error_description":"code refused"}"""
                    }
                }
                "/api/http/team-directory/profiles/me" -> 200 to """{"username":"jo","name":{"firstName":"Jo","lastName":"Doe"}}"""
                "/api/http/organization" -> 200 to """{"name":"Org","logoId":null}"""
                "/healthcheck" -> (if (healthcheck) 200 else 404) to "{}"
                else -> 404 to "{}"
            }
            // The body length goes into the headers before the body is written.
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            // Closing the body stream ends the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Built from the port the server actually bound.
     */
    private val instanceUrl = "http://127.0.0.1:${server.address.port}"

    /**
     * A separate Koin application rather than a global one, so close in stop releases just these
     * singletons.
     */
    private val app = koinApplication {
        modules(networkModule, accountsSpaceModule, testMachineModule(dir, scope, fs), module {
            // One keychain singleton, also registered as Keychain, so the settings manager and the
            // account code share it.
            single { KeychainImpl(selectBackend(dir.toFile(), null), scope) }
            single<Keychain> { get<KeychainImpl>() }
            single<SettingsManager> {
                testSettingsManager(dir, get(), scope, fs)
            }
            // A factory: each lookup gets a new ClientProvider with its own SecurityCodeProvider.
            factory { ClientProvider(SecurityCodeProvider(), get()) }
            single<I18n> { Gettext.fallback }
            // Records URLs instead of launching a browser; URIs are dropped.
            single<UrlHandler> {
                object : UrlHandler {
                    override fun openUrl(url: String) { opened += url }
                    override fun openUri(uri: URI) {}
                }
            }
            // Schedules nothing and reports a constant initial, idle status.
            single<ApplicationsRefresher> {
                object : ApplicationsRefresher {
                    override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {}
                    override val status = MutableStateFlow<ApplicationsRefreshStatus>(ApplicationsRefreshStatus.Initial)
                    override val isRefreshing = MutableStateFlow(false)
                }
            }
        })
    }
    private val provider = app.koin.get<SpaceAccountProvider>()
    /**
     * Routes callback URIs to the provider and saves accounts to accounts.json in dir.
     */
    private val accountManager = AccountManagerImpl(dir / "accounts.json", listOf(provider), scope, fs)

    @AfterTest
    fun stop() {
        // The modules are shared values that keep their singletons until the application closes.
        app.close()
        // Cancels the coroutines launched in the shared scope; the server then stops with no grace
        // delay.
        scope.cancel()
        server.stop(0)
    }

    /** Opens the login as the menu does and comes back through the URL scheme, as the browser would. */
    private suspend fun signIn(code: String): AuthEvent {
        // The login URL for the local instance; its state parameter must come back in the
        // callback.
        val authUrl = URI(provider.initiateLogin(instanceUrl))
        assertEquals("/oauth/auth", authUrl.path)
        val state = authUrl.parseQuery().getValue("state")
        // Subscribes before the callback is handled and skips LoggedOut events, so the sign-in
        // outcome is not missed.
        val event = scope.async { provider.authEvent.first { it !is AuthEvent.LoggedOut } }
        // Gives the collector time to start before the callback fires.
        delay(100)
        val callback = URI("jetbrains://toolbox/space/auth?code=$code&state=$state")
        // The manager must accept the custom-scheme URI before handle is called.
        assertTrue(accountManager.canHandle(callback))
        accountManager.handle(callback)
        return withTimeout(5_000) { event.await() }
    }

    @Test
    fun `sign in trades the code for tokens, an expired token is refreshed before use, sign out removes the account`() = runBlocking {
        val signedIn = assertIs<AuthEvent.LoggedIn>(signIn("good"))
        // The account id joins the profile's username and the instance host.
        val id = "jo@127.0.0.1"
        assertEquals(id, signedIn.account.id)
        assertEquals(listOf(id), provider.accounts.value.map { it.id })
        // So far exactly one token request has been made: the code exchange.
        assertEquals("authorization_code", tokenRequests.single()["grant_type"])
        // No sign-in remains pending.
        assertNull(provider.authState.value)

        // The sign-in token came with expires_in 0: the next use refreshes it with the refresh token.
        assertEquals("Bearer a2", provider.getAuth(id).header)
        // The refresh sent the refresh token that came with the sign-in.
        assertEquals("r1", tokenRequests.last()["refresh_token"])
        // The second call reuses a2 with no new request.
        assertEquals("Bearer a2", provider.getAuth(id).header)
        // Waits long enough for any background refresh to show up in tokenRequests.
        delay(1_500)
        assertEquals(2, tokenRequests.size, "a fresh token is used as it is, with no further refresh")

        provider.logout(id)
        assertTrue(provider.accounts.value.isEmpty())
        // With the account gone, getAuth demands a new login.
        assertFailsWith<LoginRequiredException> { provider.getAuth(id) }
        val saved = dir / "accounts.json"
        // accounts.json is written asynchronously, so the test polls every 50 ms until the file
        // exists and no longer holds the account.
        withTimeout(5_000) { while (!fs.exists(saved) || "jo@" in fs.read(saved) { readUtf8() }) delay(50) }
    }

    @Test
    fun `the Services tab's team service refuses an address that fails the instance check, and connects one that passes through its sign-in`() = runBlocking {
        // A service manager over the team-instance generator resolved from the same modules.
        val services = ServiceManagerImpl(listOf(app.koin.get<SpaceServiceGenerator>()), scope)
        // With the healthcheck answering 404, connect fails before any sign-in page opens.
        val refused = assertFailsWith<InvalidUrlException> { services.connect("space", SpaceServiceConfig(instanceUrl)) }
        assertEquals("This is not a valid Space instance", refused.message)
        assertTrue(opened.isEmpty(), "no sign-in page opens")

        healthcheck = true
        // With the check passing, connect opens the login URL through the stub UrlHandler.
        services.connect("space", SpaceServiceConfig(instanceUrl))
        // The one opened URL carries the state the callback must echo.
        val state = URI(opened.single()).parseQuery().getValue("state")
        accountManager.handle(URI("jetbrains://toolbox/space/auth?code=good&state=$state"))
        // Waits for the first non-empty instance list; the name comes from the fake organization
        // endpoint.
        val connected = withTimeout(5_000) { services.serviceInstances.first { it.isNotEmpty() } }.single()
        assertEquals(instanceUrl to "Org", connected.instanceUrl to connected.name)
    }

    @Test
    fun `a refused refresh demands a new login and expires the session, a refused code signs nobody in`() = runBlocking {
        // Refreshes are refused, but the code exchange is not a refresh and still succeeds.
        refuseRefresh = true
        assertIs<AuthEvent.LoggedIn>(signIn("good"))
        val id = provider.accounts.value.single().id
        // The sign-in token is already expired, so getAuth refreshes, gets the 400 and throws; the
        // timeout bounds the wait.
        val refused = assertFailsWith<LoginRequiredException> { withTimeout(10_000) { provider.getAuth(id) } }
        // The server's error code reaches the exception message.
        assertTrue("invalid_grant" in refused.message!!, refused.message)
        // The refused refresh marks the stored account as expired.
        assertTrue(provider.getAccount(id)!!.expired)
        // A later call reports the expired session instead.
        assertTrue("Session has expired" in assertFailsWith<LoginRequiredException> { provider.getAuth(id) }.message!!)

        provider.logout(id)
        // The server refuses any code but "good", so this sign-in is rejected.
        assertIs<AuthEvent.Rejected>(signIn("forged"))
        assertTrue(provider.accounts.value.isEmpty())
        assertNull(provider.authState.value)
    }

    @Test
    fun `the keychain keeps the newer of two writes to a token, and a read behind an update of a pending read returns`() = runBlocking {
        // The real file backend under dir, wrapped below so that its calls can be held.
        val file = selectBackend(dir.toFile(), null)
        // The backend call in progress waits until released, as a slow system keychain would.
        var entered = CountDownLatch(1)
        // Both latches count 1, so once released, later backend calls pass without waiting; the
        // overrides read the vars at each call, so reassigning them arms fresh latches.
        var release = CountDownLatch(1)
        val keychain = KeychainImpl(object : KeychainBackend by file {
            override fun getPassword(service: String, key: String) = file.getPassword(service, key).also { entered.countDown(); release.await() }
            override fun setPassword(service: String, key: String, password: String) { entered.countDown(); release.await(); file.setPassword(service, key, password) }
        }, scope)
        // Runs on the IO scope and blocks inside the backend's setPassword.
        val first = scope.launch { keychain.writeToKeychain("token", "old", "accounts") }
        // Waits until the first write is inside the backend.
        entered.await()
        // UNDISPATCHED runs the second write on this thread at once, up to its first suspension,
        // while the first write still holds the backend.
        val second = launch(start = CoroutineStart.UNDISPATCHED) { keychain.writeToKeychain("token", "new", "accounts") }
        // Lets the first write finish; from here on the backend no longer blocks.
        release.countDown()
        joinAll(first, second)
        // The later write wins.
        assertEquals("new", keychain.fetchFromKeychain("token", "accounts").toNullableString())

        entered = CountDownLatch(1)
        release = CountDownLatch(1)
        // A read that blocks inside getPassword.
        scope.launch { keychain.fetchFromKeychain("token", "accounts") }
        entered.await()
        // Started while that read is pending; its lambda supplies "newer".
        val update = async(start = CoroutineStart.UNDISPATCHED) { keychain.updateInKeychain("token", "accounts") { LookupResult.Found("newer") } }
        // A second read, started after the update.
        val reread = async(start = CoroutineStart.UNDISPATCHED) { keychain.fetchFromKeychain("token", "accounts") }
        release.countDown()
        // The test expects this read to finish within 5 s with "new", the value from before the
        // update.
        assertEquals("new", withTimeout(5_000) { reread.await() }.toNullableString())
        // The update returns the value it stored.
        assertEquals("newer", update.await().toNullableString())
    }
}
