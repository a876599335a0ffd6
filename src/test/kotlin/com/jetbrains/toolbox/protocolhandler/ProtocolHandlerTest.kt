/*
 * Builds a Koin application from protocolHandlerModule plus test bindings, and checks how
 * JetBrainsProtocolHandler.handle sends links on. The settings manager keeps its files in a
 * temporary directory. Notifications are appended to shown, and one extra ProtocolHandler records
 * the URIs it receives in handled. After each call the test reads settings.internal.enabled and
 * both lists to see which handler, if any, ran.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.AppRestartInhibitorImpl
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.testSettingsManager
import java.lang.reflect.Proxy
import java.net.URI
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.dsl.bind
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class ProtocolHandlerTest {
    private val fs = FileSystem.SYSTEM
    /**
     * A fresh temporary directory per test instance holds the keychain and settings files.
     */
    private val dir = Files.createTempDirectory("links").toOkioPath()
    /**
     * The IO dispatcher serves the keychain and settings manager, which touch files; stop cancels
     * the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Info messages are stored as given, and error messages with an "error: " prefix, so an error
     * can't pass for the expected info text.
     */
    private val shown = mutableListOf<String>()
    private val handled = mutableListOf<String>()

    /** Another part's handler, registered as the parts register theirs. */
    private val otherPart = object : ProtocolHandler {
        // Takes only links whose host is "other", whatever the scheme; it is the
        // JetBrainsProtocolHandler that keeps https links from reaching it.
        override fun canHandle(uri: URI) = uri.host == "other"
        override suspend fun handle(uri: URI) { handled += uri.toString() }
    }

    private val app = koinApplication {
        modules(protocolHandlerModule, module {
            // Bound to ProtocolHandler so it is found wherever the handler interface is looked up,
            // next to the module's own handlers.
            single { otherPart } bind ProtocolHandler::class
            single<SettingsManager> {
                testSettingsManager(dir, KeychainImpl(selectBackend(dir.toFile(), null), scope), scope, fs)
            }
            single<Notifications> {
                object : Notifications {
                    override suspend fun showInfoMessage(message: String) { shown += message }
                    override suspend fun showErrorMessage(message: String) { shown += "error: $message" }
                }
            }
            single<I18n> { Gettext.fallback }
            single<ExitTrigger> { ExitTriggerImpl(scope) }
            single<AppRestartInhibitor> { AppRestartInhibitorImpl() }
            // The internal mode handler is handed it, and doesn't use it.
            single<OSIntegrationManager> {
                // Every method call on this proxy throws IllegalStateException naming the method,
                // so any use fails the test.
                Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OSIntegrationManager::class.java)) { _, method, _ ->
                    error("not expected: ${method.name}")
                } as OSIntegrationManager
            }
        })
    }

    @AfterTest
    fun stop() {
        // Closes the Koin application first, then cancels the scope its singletons were built
        // with.
        app.close()
        scope.cancel()
    }

    @Test
    fun `a link of the app's scheme reaches the handler that takes it, other links are dropped`() = runBlocking {
        val handler = app.koin.get<JetBrainsProtocolHandler>()
        val settings = app.koin.get<SettingsManager>()

        // The enable link must turn the internal flag on and show exactly one info message.
        handler.handle("jetbrains://toolbox/internal/enable")
        assertEquals(true, settings.settings.value.internal.enabled)
        assertEquals(listOf("Internal mode enabled"), shown)

        // The full URI string, query included, is what otherPart records.
        handler.handle("jetbrains://other/open?project=demo")
        assertEquals(listOf("jetbrains://other/open?project=demo"), handled)

        // Another scheme, a link no handler takes, and a malformed one reach no handler.
        handler.handle("https://other/internal/disable")
        // Each of these three links has the disable path, so the flag staying true shows that none
        // of them reached the internal mode handler; the space makes the last one invalid for
        // java.net.URI.
        handler.handle("jetbrains://nowhere/internal/disable")
        handler.handle("jetbrains://other/internal/disable with space")
        assertEquals(listOf("jetbrains://other/open?project=demo"), handled)
        assertEquals(true, settings.settings.value.internal.enabled)

        // Only a valid link of the app's scheme and host turns the flag off, adding the second
        // message after the first.
        handler.handle("jetbrains://toolbox/internal/disable")
        assertEquals(false, settings.settings.value.internal.enabled)
        assertEquals(listOf("Internal mode enabled", "Internal mode disabled"), shown)
    }
}
