package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.BackgroundTaskSchedulerImpl
import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.FileUtilsImpl
import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.StorageUtilsImpl
import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.SystemInfoProviderImpl
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.environmentDescriptorModule
import com.jetbrains.toolbox.io.fileWatcherModule
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.fleet.core.fleetCoreModule
import com.jetbrains.toolbox.fleet.fleetModule
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.DiscoveryServiceStub
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlinx.datetime.Clock
import kotlinx.datetime.asTimeSource
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** An interface whose every call fails: for the pieces that a job doesn't reach. */
inline fun <reified T : Any> absent(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        throw UnsupportedOperationException(method.name)
    } as T

/**
 * The app's tool modules in one container, on a temporary home, with the download stand-in serving
 * [served]. The definitions of the start's core module that the tools use (it is not in the build
 * yet) are given as that module gives them.
 */
@OptIn(ExperimentalTime::class)
class ToolsApp(val served: Path, val home: Path = Files.createTempDirectory("tools").toOkioPath()) : AutoCloseable {
    val fs = FileSystem.SYSTEM
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val port = ServerSocket(0).use { it.localPort }.also { stubs.downloads.main(arrayOf(served.toString(), it.toString())) }

    private val app: KoinApplication = koinApplication(createEagerInstances = false) {
        modules(
            settingsModule, accountsModule, accountsJbaModule, accountsJbaKeychainAuthManagerModule, accountsEnterpriseModule,
            accountsEnterpriseKeychainAuthManagerModule, networkModule, interopModule, fileWatcherModule, environmentDescriptorModule, feedModule, packageExtractorsModule,
            toolsModule, intellijModule, fleetCoreModule, fleetModule, shellModule, diskUsageModule,
            module {
                // The machine: a temporary home.
                single<CoroutineScope> { scope }
                single<Clock> { Clock.System }
                single<FileSystem> { fs }
                single { CommandLine(emptyArray()) }
                single<WellKnownPaths> {
                    object : WellKnownPaths by StandardPaths {
                        override val home = this@ToolsApp.home
                        override val toolboxDataLocation = home / "data"
                        override val toolboxCacheLocation = home / "cache"
                        override val toolboxSystemDataLocation = home / "system"
                    }
                }
                // No organisation on this machine (the enterprise module is not in the build yet).
                single<EnterpriseConfigManager> { EnterpriseConfigManagerImpl(EnterpriseMachineConfigStorage(home / "admin", home / "user", fs), scope) }
                single<EnterpriseToolboxSettingsProvider> {
                    object : EnterpriseToolboxSettingsProvider { override val settings = MutableStateFlow<EnterpriseToolboxSettings?>(null) }
                }
                single(named("userId")) { "user" }
                single(named("machineId")) { "machine" }
                single<IDESMetrics> {
                    object : IDESMetrics {
                        override suspend fun <T> measureDuration(name: String, block: suspend () -> T) = block()
                    }
                }
                // The core module's definitions, as it gives them.
                single<SettingsManagerImpl> { SettingsManagerImpl(get(), get(), get(), get()) } bind SettingsManager::class
                single<RemoteOs> { RemoteOs.Linux }
                single { SignatureManager() }
                single { IntellijPreferenceManager(get()) }
                single<FileUtils> { FileUtilsImpl(get<WellKnownPaths>().toolboxCacheLocation / "temp", get(), get()) }
                single<StorageUtils> { StorageUtilsImpl() }
                single<SystemInfoProvider> { SystemInfoProviderImpl() }
                single<TimeSource.WithComparableMarks> { get<Clock>().asTimeSource() }
                // No window: the app runs in the background.
                single<ApplicationBackgroundState> { object : ApplicationBackgroundState { override val isBackground = MutableStateFlow(true) } }
                single<BackgroundTaskScheduler> { BackgroundTaskSchedulerImpl(get(), get(), get(), get()) }
                single<CacheManagerFactory> { CacheManagerFactoryImpl(get(), get(), get(), get()) }
                single<ToolCleanupManager> { ToolCleanupManagerImpl(get(), get()) }
                single<OSIntegrationManager> { absent() }
                // No running IDE to discover (the station's server needs the started app).
                single<DiscoveryService> { DiscoveryServiceStub() }
                single<ExecutablePathProvider> { absent() }
                single<ToolManagerProvider> { object : ToolManagerProvider { override val toolManager: ToolManager get() = get() } }
                single<ToolInstanceHelper> { ToolInstanceHelperImpl(get(), get(), get(), get(), get(), get(), get(), get()) }
                single<SerializersModule>(named("channelSerializers")) {
                    SerializersModule {
                        val registrars = getAll<ExtensionRegistrar>()
                        polymorphic(ChannelExtension::class) {
                            registrars.forEach { it.registerChannelSerializer(this) }
                            defaultDeserializer { get<DeserializationStrategy<ChannelExtension>>(named(DefaultDeserializer.Extension)) }
                        }
                        polymorphic(ToolExtension::class) {
                            registrars.forEach { it.registerToolSerializer(this) }
                            defaultDeserializer { get<DeserializationStrategy<ToolExtension>>(named(DefaultDeserializer.Extension)) }
                        }
                    }
                }
                single { IdleStateWorker({ true }, { false }, get()) } bind ChannelStateWorker::class
                single { PrepareInstallationStateWorker(get<AvailableToolProvider>().state, null, null, get(), get(), get(), get(), get(), get()) } bind ChannelStateWorker::class
                single { RefreshStateWorker(getAll(), get(), get()) } bind ChannelStateWorker::class
                single { DownloadStateWorker(get(), get(), get()) } bind ChannelStateWorker::class
                single { VerificationStateWorker(get()) } bind ChannelStateWorker::class
                single { BackupVerificationStateWorker(get()) } bind ChannelStateWorker::class
                single { UnpackStateWorker(get(), getAll(), get()) } bind ChannelStateWorker::class
                single { InstallingStateWorker(get(), get(), get(), getAll(), get(), get(), get(), get<SettingsManager>().settings, get(), get()) } bind ChannelStateWorker::class
                single { ConfiguringAfterInstallStateWorker(getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>()) } bind ChannelStateWorker::class
                single { ConfiguringAfterUpdateStateWorker(getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>()) } bind ChannelStateWorker::class
                single { UninstallStateWorker(handlers = getAll(), uninstaller = get()) } bind ChannelStateWorker::class
                single { ConfigurationPendingStateWorker() } bind ChannelStateWorker::class
                single { ApplyingConfiguratorStateWorker() } bind ChannelStateWorker::class
                single { ChannelStateWorkers(getAll<ChannelStateWorker<*>>()) }
                single {
                    ChangeOptionsCalculator(get<AvailableToolProvider>().state, get(), get<SettingsManager>().settings.mapState { it.advanced.allowPatches }, get(), get(), get())
                }
                single<ToolManager> {
                    ToolManagerImpl(
                        settingsManager = get(), toolUninstaller = get(), localToolPathManager = get(), localToolProvider = get(),
                        pluginStateFlow = get<AvailableToolProvider>().state, fileSystem = get(), channelFileHelper = get(),
                        preinstalledChannelFileHelper = get(), toolInstanceHelper = get(), channelStateWorkers = get(),
                        osIntegrationManager = get(), applicationsRefresher = absent<ApplicationsRefresher>(),
                        coroutineScope = get(), environmentDescriptorProvider = get(), recoveryManager = get(), canApplyPatch = false,
                    )
                }
            },
        )
    }
    val koin: Koin = app.koin

    init {
        // Tools go to the temporary home; no backups unless a test asks for them (their folder is the test home's).
        koin.get<SettingsManager>().updateSettings { it.copy(installDirectoryForTools = (home / "apps").toString(), tools = it.tools.copy(backupLimit = 0)) }
    }

    override fun close() {
        app.close()
        scope.cancel()
    }
}
