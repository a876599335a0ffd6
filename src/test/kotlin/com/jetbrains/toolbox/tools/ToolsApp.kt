/*
 * Builds one Koin container from the app's account, network, feed, tool, IDE and other modules
 * plus a module of machine bindings, so that tests get the app's real services working inside a
 * temporary home folder. Constructing it picks a free port and passes it, with the served folder,
 * to stubs.downloads.main. It then builds the container without eager instances and, through
 * SettingsManager, sends tool installs to home/apps with a backup limit of zero. Interfaces a test
 * doesn't reach are bound to absent(), whose every call throws UnsupportedOperationException
 * naming the method.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.environmentDescriptorModule
import com.jetbrains.toolbox.io.fileWatcherModule
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.fleet.core.fleetCoreModule
import com.jetbrains.toolbox.fleet.fleetModule
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.lazyCoreModule
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.DiscoveryServiceStub
import com.jetbrains.toolbox.shell.shellModule
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.time.ExperimentalTime
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** An interface whose every call fails: for the pieces that a test doesn't reach. */
inline fun <reified T : Any> absent(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        throw UnsupportedOperationException(method.name)
    } as T

/**
 * The app's tool modules and its lazy core module in one container, on a temporary home, with the
 * download stand-in serving [served]; only the machine's pieces are given here.
 */
@OptIn(ExperimentalTime::class)
class ToolsApp(val served: Path, val home: Path = Files.createTempDirectory("tools").toOkioPath()) : AutoCloseable {
    /**
     * The real file system, shared by the container and by tests that write tool folders and feed
     * files directly.
     */
    val fs = FileSystem.SYSTEM
    /**
     * One scope for the whole container; the SupervisorJob keeps a failing child from cancelling
     * its siblings, and close cancels them all.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val port = ServerSocket(0).use { it.localPort }.also { stubs.downloads.main(arrayOf(served.toString(), it.toString())) }

    /**
     * With createEagerInstances = false nothing is created up front; each binding is built the
     * first time something gets it, so an absent() proxy throws only when a path really calls it.
     */
    private val app: KoinApplication = koinApplication(createEagerInstances = false) {
        modules(
            settingsModule, accountsModule, accountsJbaModule, accountsJbaKeychainAuthManagerModule, accountsEnterpriseModule,
            accountsEnterpriseKeychainAuthManagerModule, networkModule, interopModule, fileWatcherModule, environmentDescriptorModule, feedModule, packageExtractorsModule,
            toolsModule, intellijModule, fleetCoreModule, fleetModule, shellModule, diskUsageModule, lazyCoreModule,
            module {
                // The machine: a temporary home.
                single<CoroutineScope> { scope }
                // The system clock, so time-based settings such as a failed update's postponement
                // run in real time.
                single<Clock> { Clock.System }
                single<FileSystem> { fs }
                single { CommandLine(emptyArray()) }
                // Delegates every path to StandardPaths except the home and the data, cache and
                // system locations, which move under the temporary home; channel files end up
                // under home/data/channels.
                single<WellKnownPaths> {
                    object : WellKnownPaths by StandardPaths {
                        /**
                         * The label is needed: inside the object a bare home would mean this very
                         * override.
                         */
                        override val home = this@ToolsApp.home
                        override val toolboxDataLocation = home / "data"
                        override val toolboxCacheLocation = home / "cache"
                        override val toolboxSystemDataLocation = home / "system"
                    }
                }
                // No organisation on this machine (the enterprise module is not in the build yet).
                single<EnterpriseConfigManager> { EnterpriseConfigManagerImpl(EnterpriseMachineConfigStorage(home / "admin", home / "user", fs), scope) }
                // Enterprise settings stay null for the container's lifetime.
                single<EnterpriseToolboxSettingsProvider> {
                    object : EnterpriseToolboxSettingsProvider { override val settings = MutableStateFlow<EnterpriseToolboxSettings?>(null) }
                }
                single(named("userId")) { "user" }
                single(named("machineId")) { "machine" }
                single<IDESMetrics> {
                    object : IDESMetrics {
                        /**
                         * Runs the block directly and returns its result, measuring nothing.
                         */
                        override suspend fun <T> measureDuration(name: String, block: suspend () -> T) = block()
                    }
                }
                // No window: the app runs in the background.
                single<ApplicationBackgroundState> { object : ApplicationBackgroundState { override val isBackground = MutableStateFlow(true) } }
                // The app's own install folder (where its self-update goes) is home/bin, absent unless a test makes it.
                single<OSIntegrationManager> { object : OSIntegrationManager by absent() { override val installationPath = home / "bin" } }
                // No running IDE to discover (the station's server needs the started app).
                single<DiscoveryService> { DiscoveryServiceStub() }
                // Any call on this binding throws.
                single<ExecutablePathProvider> { absent() }
            },
        )
    }
    /**
     * Public so that tests fetch services directly; the KoinApplication stays private, so only
     * close shuts it.
     */
    val koin: Koin = app.koin

    /**
     * Runs after every property above, so koin exists; this get builds SettingsManager and
     * whatever it depends on.
     */
    init {
        // Tools go to the temporary home; no backups unless a test asks for them (their folder is the test home's).
        koin.get<SettingsManager>().updateSettings { it.copy(installDirectoryForTools = (home / "apps").toString(), tools = it.tools.copy(backupLimit = 0)) }
    }

    /**
     * The container closes first, then the scope's coroutines are cancelled; restart tests build a
     * new ToolsApp on the same home instead of reusing this one.
     */
    override fun close() {
        app.close()
        scope.cancel()
    }
}
