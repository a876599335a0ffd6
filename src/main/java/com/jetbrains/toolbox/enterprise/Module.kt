package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.dsl.bind
import org.koin.dsl.module

private val enterpriseSerializersModule = module {

    // A factory yields a new registrar on every lookup. bind also makes it resolvable as
    // ExtensionRegistrar.
    factory { EnterpriseExtensionRegistrar() } bind ExtensionRegistrar::class
}

/**
 * Each single is built once per Koin container, on first request, so declaration order here does
 * not matter. A get() with no matching definition throws only when that single is first resolved.
 */
private val lazyEnterpriseModule = module {

    single<ToolboxEnterpriseAccountProvider> {
        val accountManager: AccountManager = get()
        // The enterprise provider is taken from AccountManager once and then kept as this single.
        return@single accountManager.enterprise
    }

    single<EnterpriseMachineConfigDownloader> {
        val downloadManager: DownloadManager = get()

        EnterpriseMachineConfigDownloader(downloadManager)
    }

    // The downloader and storage are singles, so the refresher shares the same instances that
    // other definitions here receive.
    single<EnterpriseMachineConfigRefresher> {
        val enterpriseConfigManager: EnterpriseConfigManager = get()
        val downloader: EnterpriseMachineConfigDownloader = get()
        val storage: EnterpriseMachineConfigStorage = get()

        EnterpriseMachineConfigRefresher(enterpriseConfigManager, downloader, storage)
    }

    single<EnterpriseMachineConfigStorage> {
        // The qualifier picks one of the Path definitions. Swapping ADMIN and USER would give the
        // storage each other's root.
        val adminConfigRootPath = get<Path>(TbeConfigType.ADMIN)
        val userConfigRootPath = get<Path>(TbeConfigType.USER)
        val fileSystem = get<FileSystem>()

        EnterpriseMachineConfigStorage(adminConfigRootPath, userConfigRootPath, fileSystem)
    }

    single<EnterpriseConfigManager> {
        val enterpriseMachineConfigStorage: EnterpriseMachineConfigStorage = get()

        // Registered as EnterpriseConfigManager, so callers resolve the interface and never the
        // Impl type.
        EnterpriseConfigManagerImpl(enterpriseMachineConfigStorage, get<CoroutineScope>())
    }

    // Registered under the concrete type with no bind, so it resolves only as
    // EnterpriseInvitationManagerImpl.
    single<EnterpriseInvitationManagerImpl> {
        val enterpriseConfigManager: EnterpriseConfigManager = get()
        val downloader: EnterpriseMachineConfigDownloader = get()
        val notificationsManager: Notifications = get()
        val untrustedCertificateHandler: UntrustedCertificateHandler = get()
        val uiGlobalState: UIGlobalState = get()
        val windowManager: WindowManager = get()
        val snackbarManager: SnackbarManager = get()

        EnterpriseInvitationManagerImpl(
            enterpriseConfigManager,
            downloader,
            notificationsManager,
            untrustedCertificateHandler,
            uiGlobalState,
            windowManager,
            snackbarManager,
            get<I18n>()
        )
    }

    single<EnterpriseInstallPluginProtocolHandler> {
        val toolManager: ToolManager = get()
        val toolProvider: AvailableToolProvider = get()
        val accountProvider: ToolboxEnterpriseAccountProvider = get()
        val enterpriseConfigManager: EnterpriseConfigManager = get()
        val pluginInstallationManager: EnterprisePluginInstallationManager = get()
        val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver = get()
        val restarter: EnterpriseIntelliJToolRestarter = get()
        val processLauncher: ProcessLauncher = get()

        EnterpriseInstallPluginProtocolHandler(
            toolManager,
            toolProvider,
            accountProvider,
            enterpriseConfigManager,
            pluginInstallationManager,
            enterprisePluginDownloadUrlResolver,
            restarter,
            processLauncher
        )
    }

    single<EnterpriseReauthenticationProtocolHandler> {
        val accountManager: AccountManager = get()
        val enterpriseConfigManager: EnterpriseConfigManager = get()
        val urlHandler: UrlHandler = get()
        EnterpriseReauthenticationProtocolHandler(
            accountManager,
            enterpriseConfigManager,
            urlHandler
        )
    }
}

private val eagerEnterpriseModule = module(createdAtStart = true) {

}

val enterpriseModule = module {

}
