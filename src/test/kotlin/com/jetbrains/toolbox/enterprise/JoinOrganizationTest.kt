/*
 * Runs an organisation join end to end against the server from `stubs.organization`, which listens
 * on a free local port. A Koin application built from the network, machine and settings test
 * modules supplies the download manager, the certificate handler and the i18n state. These are
 * wired into a config manager that keeps its admin and user configs under a temporary directory,
 * and into an invitation manager. Each test starts a join from a link, answers the certificate
 * prompt that the join raises, and then checks what the config manager holds. Collaborators that a
 * join must never touch are proxies that fail on any call.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.testMachineModule
import com.jetbrains.toolbox.testSettingsModule
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.settings.local.LocalProxySettingsViewModel
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication

class JoinOrganizationTest {
    private val fs = FileSystem.SYSTEM
    private val dir = Files.createTempDirectory("join").toOkioPath()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Binding port 0 lets the OS choose a free port, and the socket is closed at once so that the
     * server started in `init` can bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val errors = mutableListOf<String>()

    init {
        // Property initialisers and init blocks run in declaration order, so the server gets the
        // chosen port and starts before the Koin application and the managers below are built.
        stubs.organization.main(arrayOf(port.toString()))
    }

    private val app = koinApplication {
        modules(networkModule, testMachineModule(dir, scope, fs), testSettingsModule(dir, scope, fs))
    }
    /**
     * The admin and user configs live in two separate files under the temporary directory;
     * `config.value` is null until a link is accepted and again after leaving.
     */
    private val configManager = EnterpriseConfigManagerImpl(
        EnterpriseMachineConfigStorage(dir / "admin" / "config.json", dir / "user" / "config.json", fs), scope,
    )
    /**
     * The invitation manager and the tests share this one handler, so a prompt raised during a
     * read shows up in `pendingUntrustedCertificatePrompts` here.
     */
    private val certificates = app.koin.get<UntrustedCertificateHandler>()
    private val invitations = EnterpriseInvitationManagerImpl(
        configManager,
        EnterpriseMachineConfigDownloader(app.koin.get<DownloadManager>()),
        object : Notifications {
            override suspend fun showInfoMessage(message: String) {}
            // Error messages are kept so the first test can print them when no suggestion comes
            // back, and the last test can assert that none were shown.
            override suspend fun showErrorMessage(message: String) { errors += message }
        },
        certificates,
        UIGlobalStateManager(),
        // Only a link that arrives while joined touches the window and snackbars.
        unused<WindowManager>(),
        unused<SnackbarManager>(),
        I18nManagerImpl(app.koin.get(), scope),
    )

    /**
     * Builds a `java.lang.reflect.Proxy` for interface T (Proxy accepts only interfaces) whose
     * every call, `toString` and `equals` included, throws with the method's name. Any use of it
     * on the path under test therefore fails the test.
     */
    private inline fun <reified T> unused(): T = java.lang.reflect.Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java),
    ) { _, method, _ -> error("not expected: ${method.name}") } as T

    @AfterTest
    fun stop() {
        // Closing the Koin application and cancelling the scope stops the coroutines that the
        // managers started, so they do not run into the next test.
        app.close()
        scope.cancel()
    }

    @Test
    fun `a machine-config link joins the organisation once its certificate is accepted, and leaving clears it`() = runBlocking {
        val link = "https://localhost:$port/api/machine-config"
        // The read runs in `async` because it suspends until the certificate prompt is answered;
        // awaiting it here, before the answer, would only end at a timeout.
        val reading = async { invitations.readAndValidate(link) }
        // The server's certificate is self-signed: the user is asked, and accepts it.
        val prompt = withTimeout(15_000) { certificates.pendingUntrustedCertificatePrompts.first { it.isNotEmpty() } }.single()
        // Passing `true` accepts the certificate. Removing the prompt afterwards empties the
        // pending list, so a later wait on `isNotEmpty()` sees only new prompts.
        app.koin.get<CertificateManagerImpl>().acceptCertificate(prompt.id, true)
        certificates.removePrompt(prompt)

        val suggestion = withTimeout(30_000) { reading.await() } ?: error("no suggestion; errors: $errors")
        assertEquals("https://localhost:$port", suggestion.config.tbeServerUrl)
        // The suggested config carries exactly one trust-store entry alongside the server URL,
        // which has no path.
        assertEquals(1, suggestion.config.httpsTrustStore.size)

        // After acceptance the company name comes from the config that the server served;
        // `leaveOrganization` then returns `config.value` to null.
        configManager.acceptConfigFromLink(suggestion)
        assertEquals("Example Organization", configManager.config.value?.machineConfig?.companyName)
        configManager.leaveOrganization()
        assertNull(configManager.config.value)
    }

    @Test
    fun `a refused certificate keeps the join out, and the next join asks again`() = runBlocking<Unit> {
        val link = "https://localhost:$port/api/machine-config"
        // With `isLiveMode = false` this view model is the proxy page that the join view model
        // reports connection checks through. Its `state.status` is what the test waits on.
        val proxy = LocalProxySettingsViewModel(app.koin.get(), unused(), unused(), scope, isLiveMode = false)
        // Creating the join view model starts the connection check by itself: no call is made
        // before the prompt is awaited on the next line.
        val join = JoinEnterpriseViewModel(link, false, invitations, configManager, unused(), proxy, unused(), scope)
        val prompt = withTimeout(15_000) { certificates.pendingUntrustedCertificatePrompts.first { it.isNotEmpty() } }.single()
        // Passing `false` refuses the certificate.
        app.koin.get<CertificateManagerImpl>().acceptCertificate(prompt.id, false)
        certificates.removePrompt(prompt)
        // The join page shows the failure with its "Test again", not a check that never ends.
        withTimeout(30_000) { proxy.state.first { it.status is SettingsViewState.Proxy.ConnectionStatus.Failure } }
        // After the refusal the screen is still `Connecting`; the failure shows only in the proxy
        // status.
        assertIs<JoinEnterpriseViewModel.Screen.Connecting>(join.state.value.screen)
        // The user tries again: asked again, not refused in silence.
        join.testConnection()
        withTimeout(15_000) { certificates.pendingUntrustedCertificatePrompts.first { it.isNotEmpty() } }
    }

    @Test
    fun `a plain http link to another host is refused without a download`() = runBlocking {
        assertNull(invitations.readAndValidate("http://127.0.0.1:$port/api/machine-config"))
        assertEquals(emptyList(), errors)
        assertNull(configManager.config.value)
    }
}
