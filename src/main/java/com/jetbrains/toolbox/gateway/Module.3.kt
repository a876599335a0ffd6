package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.os.LocalDesktopManagerImpl
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.CustomToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.gateway.ssh.SshOutputDumpImpl
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.openssh.GatewayAskpassHandler
import com.jetbrains.toolbox.gateway.ssh.openssh.OpenSshConnectionServiceImpl
import com.jetbrains.toolbox.gateway.ssh.openssh.SshConnectionInfoPreprocessor
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.openssh.OpenSshFactory
import com.jetbrains.toolbox.opensshAskpass.AskpassServiceStarter
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Each single is built lazily on its first get and then shared, so the order of declarations here
 * does not matter.
 */
internal val gatewayModule = module {
    single<RawInterfacesFactory> {
        // The "remoteLogCollector" qualifier must match the name used where that ToolLogCollector
        // is declared, or this lookup fails the first time it is resolved.
        RawInterfacesFactoryImpl(
            get<HostConnectionMethods>(),
            get<AvailableToolProvider>(),
            get<FleetProtocolHandler>(),
            get<ToolCounterpartManager>(),
            get<ToolLogCollector>(named("remoteLogCollector")),
            get<I18nManager>().state,
            get<RemoteToolboxConfigurationManager>(),
            get<ToolToConnectionAssociationManager>(),
            get<RemoteDevLogArchiveCollector>(),
            get<Keychain>(),
            get<CoroutineScope>(),
            get<ImageManager>()
        )
    }
    // bind makes the one instance resolvable by the GatewayDialogHandler interface as well as by
    // its concrete type.
    single { GatewayDialogHandlerImpl() }.bind(GatewayDialogHandler::class)
    single<EnvironmentVisibilityManager> { EnvironmentVisibilityManagerImpl(get<DevEnvironmentManager>()) }
    single { SshPasswordStore(get<Keychain>()) }
    single { SshAuthenticationManager(get<DialogManager>(), get<SshPasswordStore>(), get<CoroutineScope>()) }.bind(SshAuthenticationManager::class)
    // This handler and OpenSshConnectionServiceImpl get the same SshAuthenticationManager
    // instance, so both work with one SshPasswordStore.
    single { GatewayAskpassHandler(get<SshAuthenticationManager>()) }
    single { LocalDesktopManagerImpl(get<OSIntegrationManager>(), get<UrlHandler>()) }
    single { SshConnectionInfoPreprocessor(get<FileSystem>()) }
    single {
        // getOrNull lets this resolve when no SshOutputDumpImpl is registered. The service then
        // gets null instead of failing on a missing definition.
        OpenSshConnectionServiceImpl(
            get<SshExecutableLocation>(),
            get<SshAuthenticationManager>(),
            get<DialogManager>(),
            get<OpenSshFactory>(),
            get<AskpassServiceStarter>(),
            get<GatewayAskpassHandler>(),
            get<SshConnectionInfoPreprocessor>(),
            get<FileSystem>(),
            getOrNull<SshOutputDumpImpl>(),
            get<CoroutineScope>()
        )
    }
    single { RemoteProjectLauncher(get<DevEnvironmentManager>(), get<UrlHandler>(), get<CustomLaunchService>()) }.bind(RemoteProjectLauncher::class)
    single { RemoteProjectDetector(get<RemoteProjectSource>()) }
    single { RemoteToolLaunchMethodUpdater(get<RemoteProjectSource>(), get<CoroutineScope>()) }
    single { CustomToolLaunchMethodUpdater(get<CachedRemoteProjectSource>(), get<CustomLaunchService>(), get<CoroutineScope>()) }
}
