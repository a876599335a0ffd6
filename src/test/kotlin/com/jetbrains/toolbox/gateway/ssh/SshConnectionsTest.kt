/*
 * Drives an SshRemoteProvider built on a hand-made ServiceLocator and an in-memory settings store,
 * with a real ssh config file written into a temporary home folder. Each test writes the config
 * first and then builds the provider, which finds that file through the configPath key the store
 * hands out. The validator reads the mutable failures field on every call, so a test switches
 * between a refused and an accepted connection by assigning it before adding. What is kept is
 * checked by building a second provider on the same store and reading its names.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintService
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.configImport.openssh.OpenSshImportedConfigsProviderImpl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * SSH connections through the SSH plugin's provider as the app hands it its services: hints from
 * the ssh config, add after validation, rename and remove, all kept in the plugin's settings.
 */
class SshConnectionsTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the provider's other coroutines; stop
     * cancels the whole scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A fresh temporary folder per test instance, so one test's config file never reaches another.
     */
    private val home = Files.createTempDirectory("ssh").toOkioPath()
    private val store = object : PluginSettingsStore {
        // Only configPath is filled in up front; every other key starts absent and holds whatever
        // the provider writes, which is how a later provider on the same store sees earlier
        // changes.
        val values = mutableMapOf("configPath" to (home / "config").toString())
        override fun get(key: String) = values[key]
        override fun set(key: String, value: String) { values[key] = value }
    }
    /** The validator's answer: no failure, or the refused connection of a closed port. */
    private var failures = emptyList<SshValidationFailure>()
    /**
     * The real hint service, handed to the provider through the locator, so the tests can read the
     * hints it publishes and accept or reject them.
     */
    private val hints = EnvironmentHintServiceImpl()

    private val services = object : ServiceLocator {
        val given: Map<Class<*>, Any> = mapOf(
            SshConnectionValidator::class.java to object : SshConnectionValidator {
                // Reads failures when called, not when built, so reassigning the field changes the
                // next validation.
                override suspend fun validate(devEnvironmentId: String, config: SshConnectionInfo) = failures
            },
            OpenSshImportedConfigsProviderFactory::class.java to OpenSshImportedConfigsProviderFactory { OpenSshImportedConfigsProviderImpl(it, FileSystem.SYSTEM) },
            FileSystem::class.java to FileSystem.SYSTEM,
            EnvironmentHintService::class.java to hints,
            LocalizableStringFactory::class.java to object : LocalizableStringFactory {
                // The provider's localized strings go through the app's own trl and notr helpers.
                override fun ptrl(text: String) = trl(text)
                override fun ptrl(text: String, vararg args: Pair<String, String>) = trl(text, *args)
                override fun pnotr(text: String) = notr(text)
            },
        )

        /** Services that the provider doesn't reach in these tests answer with nothing. */
        @Suppress("UNCHECKED_CAST")
        override fun <T : Any> getService(serviceClass: Class<T>): T = (given[serviceClass]
            ?: Proxy.newProxyInstance(serviceClass.classLoader, arrayOf(serviceClass)) { _, method, _ ->
                if (List::class.java.isAssignableFrom(method.returnType)) emptyList<Any>() else null
            }) as T

        // Any call fails with an error, so a test that reached an auth manager would stop here.
        override fun <A : Account, LoginConfiguration> getAuthManager(accountClass: Class<A>, displayName: String, pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>) = error("not used")
    }

    @AfterTest
    fun stop() = scope.cancel()

    /**
     * Each call builds a new provider on the same scope, store and locator, which is how the tests
     * check what survives a restart.
     */
    private fun provider() = SshRemoteProvider(scope, store, services)

    /**
     * The two !! throw if takeIfValue() or its value is null, so the test stops instead of
     * comparing against nothing.
     */
    private fun SshRemoteProvider.names() = environments.value.takeIfValue()!!.value!!.map { it.nameFlow.value }

    private fun add(provider: SshRemoteProvider, text: String) = runBlocking {
        // The cast to Success makes a text that EndpointFactory rejects fail the test with a
        // ClassCastException; join then waits for the add, validation included, before any names
        // are read.
        val endpoint = (EndpointFactory.create(text) as EndpointCreationResult.Success).connectionInfo
        (provider.newEnvironmentUiPage as SshNewEnvPage).addNewEnvironment(text, endpoint).join()
    }

    @Test
    fun `a connection is added once validated, renamed and removed, and the next start finds what is kept`() {
        // Written before provider() is called, so the provider sees this host; its suggestion is
        // User@Host, here dev@box.
        FileSystem.SYSTEM.write(home / "config") { writeUtf8("Host box\n  HostName 127.0.0.1\n  Port 2202\n  User dev\n") }
        val provider = provider()
        val page = provider.newEnvironmentUiPage as SshNewEnvPage
        val suggested = page.fields.value.filterIsInstance<AutocompleteTextField>().single().valuesState.value
        assertEquals(listOf("dev@box"), suggested.filterIsInstance<AutocompleteTextField.ValueItem>().map { it.value })

        // With a refusal from the validator, the endpoint on port 2299 is not kept and the list
        // stays empty.
        failures = listOf(SshValidationFailure.SimpleValidationFailures.CONNECTION_REFUSED)
        add(provider, "dev@127.0.0.1:2299")
        assertEquals(emptyList(), provider.names())

        failures = emptyList()
        // Once validation passes, the new environment takes the typed text as its name.
        add(provider, "dev@127.0.0.1:2202")
        assertEquals(listOf("dev@127.0.0.1:2202"), provider.names())

        val env = provider.environments.value.takeIfValue()!!.value!!.single()
        env.name = "mybox"
        assertEquals(listOf("mybox"), provider.names())
        // A second provider on the same store sees the new name, so the rename reached the
        // settings.
        assertEquals(listOf("mybox"), provider().names())

        env.deleteActionFlow.value!!.invoke()
        // Deletion is awaited by polling fresh providers every 50 ms for up to 5 seconds until the
        // store holds no environment.
        runBlocking { withTimeout(5.seconds) { while (provider().names().isNotEmpty()) delay(50) } }
        assertEquals(emptyList(), provider.names())
    }

    @Test
    fun `a host of the ssh config is offered as a hint until it is accepted or rejected`() {
        // Two hosts, neither with a HostName, so one hint per host is expected.
        FileSystem.SYSTEM.write(home / "config") { writeUtf8("Host box\n  User dev\nHost pc\n  User dev\n") }
        val provider = provider()
        // Hints are published asynchronously after the provider starts, so the test waits until
        // both are there.
        runBlocking { withTimeout(5.seconds) { while (hints.hintsState.value.size < 2) delay(50) } }
        hints.hintsState.value.first { it.name == "box" }.accept()
        runBlocking { withTimeout(5.seconds) { while (hints.hintsState.value.size > 1) delay(50) } }
        // Accepting the box hint turns it into an environment named by the host alone.
        assertEquals(listOf("box"), provider.names())
        val hint = hints.hintsState.value.single()
        assertEquals("pc", hint.name)
        hint.reject()
        // Rejecting removes the last hint; the loop ending within the timeout is the check.
        runBlocking { withTimeout(5.seconds) { while (hints.hintsState.value.isNotEmpty()) delay(50) } }
    }
}
