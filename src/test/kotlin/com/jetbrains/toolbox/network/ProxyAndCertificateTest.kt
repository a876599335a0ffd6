/*
 * Runs the download manager from a Koin application built on the network module, against servers
 * on free loopback ports. One is an origin serving random bytes, one a proxy that demands Basic
 * credentials and then fetches directly, and one, in the certificate test, an HTTPS server with a
 * freshly generated self-signed key. The settings manager and UI state are shared with the module,
 * so a proxy change, a password change or an accepted certificate reaches the sessions the
 * downloader creates. Two latches hold a request open across the session reset, and teardown
 * releases them before stopping the servers.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.settings.ProxyAuthSettings
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.testMachineModule
import com.jetbrains.toolbox.testSettingsManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * Downloads through the network module: through a proxy with credentials (a small proxy on
 * loopback that wants Basic credentials), and from a server whose certificate nobody signed.
 */
class ProxyAndCertificateTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val dir = Files.createTempDirectory("network").toOkioPath()
    private val fs = FileSystem.SYSTEM
    /**
     * Random content of 50,000 bytes, so a truncated or wrong body fails the content comparisons.
     */
    private val payload = Random.nextBytes(50_000)
    /**
     * Synchronized because the proxy handler appends from the server's thread while the test reads
     * the list.
     */
    private val proxied = Collections.synchronizedList(mutableListOf<String>())

    private fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0)) {
        // For the JDK server, a length of -1 means no body is sent and 0 would mean chunked, so an
        // empty reply must pass -1.
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }

    private val slowArrived = CountDownLatch(1)
    private val slowReleased = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port; tests read it back from address.
     */
    private val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.reply(200, payload) }
        // No executor is set, so handlers run on the server's own thread; while this one waits,
        // the origin answers nothing else until slowReleased is counted down.
        createContext("/slow") { slowArrived.countDown(); slowReleased.await(); it.reply(200, payload) }
        start()
    }

    private val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".toByteArray())
            // Missing or different credentials get a 407 with a Basic challenge, which is the
            // refusal the second proxy test expects.
            if (exchange.requestHeaders.getFirst("Proxy-Authorization") != expected) {
                exchange.responseHeaders.add("Proxy-Authenticate", "Basic realm=\"proxy\"")
                return@createContext exchange.reply(407)
            }
            // Only authorized requests are recorded; a proxied request carries the absolute URL,
            // so it can be compared with the download URL.
            proxied += exchange.requestURI.toString()
            // Fetches the target with no proxy, so forwarding cannot loop back through a
            // configured proxy.
            val target = exchange.requestURI.toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection
            exchange.reply(target.responseCode, target.inputStream.use { it.readBytes() })
        }
        start()
    }

    private val settings = testSettingsManager(dir, KeychainImpl(selectBackend(dir.toFile(), null), scope), scope, fs)
    private val ui = UIGlobalStateManager()

    /**
     * A local Koin application, not a global one, so each test instance gets its own graph; it is
     * closed in stop.
     */
    private val app = koinApplication {
        modules(networkModule, testMachineModule(dir, scope, fs), module {
            single<SettingsManager> { settings }
            single<UIGlobalState> { ui }
        })
    }
    private val downloads = app.koin.get<DownloadManager>()

    @AfterTest
    fun stop() {
        app.close()
        scope.cancel()
        slowReleased.countDown()
        origin.stop(0)
        proxy.stop(0)
    }

    @Test
    fun `a download goes through the proxy set in settings with its credentials, refused credentials ask for new ones`() = runBlocking {
        // The user name lives in the proxy settings, while the password is set separately through
        // proxyPassword.
        settings.updateSettings {
            it.copy(proxy = ProxySettings(ProxyType.HTTP, host = "127.0.0.1", port = proxy.address.port, auth = ProxyAuthSettings("user")))
        }
        settings.proxyPassword = "secret"
        val url = "http://127.0.0.1:${origin.address.port}/tool.tar.gz"
        val target = dir / "tool.tar.gz"
        // The first session is made after the change, so it goes through the proxy.
        val result = withTimeout(20_000) {
            withContext(downloads.createSession()) {
                downloads.fileDownloader.getFile(url, target, payload.size.toLong(), ActionProgress(0, object : LocalizableString {}))
            }
        }
        assertIs<DownloadResult.Downloaded>(result, "$result")
        assertContentEquals(payload, fs.read(target) { readByteArray() })
        // Exactly one proxied request shows the file was fetched once and through the proxy.
        assertEquals(listOf(url), proxied)

        // The proxy now rejects the credentials, so the next request should get a 407.
        settings.proxyPassword = "wrong"
        // The collector is started before the request, and the delay gives it time to subscribe
        // before the refusal emits its event.
        val prompt = scope.async { ui.events.filterIsInstance<UIEvent.ProxyCredentialsRequired>().first() }
        delay(100)
        val (refused, _) = downloads.createSession().getAsync("$url?again", 1_000_000)
        // A failed result carries the HTTP status, here the proxy's 407.
        assertEquals(407, assertIs<DownloadResult.Failed>(refused, "$refused").code)
        // The prompt names the proxy by a URL ending in its port.
        assertTrue(withTimeout(5_000) { prompt.await() }.proxyUrl.endsWith(":${proxy.address.port}"))
    }

    @Test
    fun `an untrusted certificate raises a prompt, and once accepted the server is reached`() = runBlocking<Unit> {
        val keystore = dir / "server.p12"
        val keytool = ProcessBuilder(
            System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit",
        ).inheritIO().start()
        // A non-zero exit means no keystore was written.
        assertEquals(0, keytool.waitFor())
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { fs.read(keystore) { load(inputStream(), "changeit".toCharArray()) } }, "changeit".toCharArray())
        }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The TLS context gets the server key only; no trust managers are needed on the server
            // side.
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/") { it.reply(200, payload) }
            start()
        }
        try {
            val url = "https://127.0.0.1:${server.address.port}/config.json"
            val handler = app.koin.get<UntrustedCertificateHandler>()
            // As the organisation join does while it reads the organisation's configuration.
            handler.certificatePromptsEnabled = true
            val session = downloads.createSession()
            val (refused, _) = session.getAsync(url, 1_000_000)
            // The untrusted chain makes the first request fail while prompts are enabled, leaving
            // one pending prompt to answer.
            assertFalse(refused.isSuccessful, "$refused")
            val prompt = handler.pendingUntrustedCertificatePrompts.value.single()
            assertTrue("CN=localhost" in prompt.subject, prompt.subject)
            // A request of this session is still running when the accepted certificate resets the sessions.
            val slow = async(Dispatchers.IO) { session.getAsync("http://127.0.0.1:${origin.address.port}/slow", 1_000_000) }
            // Waits until the origin holds the slow request, so it is really in flight when the
            // sessions reset.
            assertTrue(slowArrived.await(10, TimeUnit.SECONDS))

            // The user's "trust" answer, as the prompter records it.
            app.koin.get<CertificateManagerImpl>().acceptCertificate(prompt.id, true)
            handler.removePrompt(prompt)
            // Accepting a certificate writes a cacerts store into the data directory.
            assertTrue(fs.exists(dir / "cacerts"))
            // Polls until createSession hands out a new instance, which means the reset has
            // happened.
            withTimeout(10_000) { while (downloads.createSession() === session) delay(50) }
            // The old session, which a retry may hold from before the reset, trusts the accepted server and ends its request.
            val (reached, body) = session.getAsync(url, 1_000_000)
            assertContentEquals(payload, body, "$reached")
            slowReleased.countDown()
            // The slow request started before the reset still completes as a download once
            // released.
            assertIs<DownloadResult.Downloaded>(slow.await().first)
        } finally {
            // Stopped in finally so a failed assertion does not leave the HTTPS port open.
            server.stop(0)
        }
    }
}
