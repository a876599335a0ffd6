package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.station.LogCollectionStationService
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin definition functions that assemble gateway services from the dependencies
// resolved in a scope.

internal fun provideJavaPluginApiWrapperFactory(scope: Scope, it: ParametersHolder): JavaPluginApiWrapperFactory {
    // Arguments are positional, so their order must match the constructor's. Each get fails if its
    // type has no definition in the scope. getAll collects every registered
    // RemoteProjectListUpdateListener and DevEnvironmentActionProvider, and yields an empty list
    // rather than failing when none are registered.
    return JavaPluginApiWrapperFactory(
        scope.get<RemoteToolboxClientFactory>(),
        scope.get<PluginsSettingsProvider>(),
        scope.get<RawInterfacesFactory>(),
        scope.get<PluginSecretStoreProvider>(),
        scope.get<PluginDataDirectoryProvider>(),
        scope.get<WindowManager>(),
        scope.get<RemoteDevLogArchiveCollector>(),
        scope.getAll<RemoteProjectListUpdateListener>(),
        scope.get<SshPasswordStore>(),
        scope.get<SshConnectionService>(),
        scope.getAll<DevEnvironmentActionProvider>(),
        scope.get<CoroutineScope>(),
        scope.get<StatisticsManager>(),
        scope.get<JBClientConnectionHandleManager>(),
        scope.get<ToolToConnectionAssociationManager>(),
        scope.get<ClientConnectionTracker>(),
        scope.get<DialogService>(),
        scope.get<SshDiagnosticInfoCollectorFactory>()
    )
}
internal fun provideLogCollectionStationService(scope: Scope, it: ParametersHolder): LogCollectionStationService {
    return LogCollectionStationService(
        scope.get<RemoteDevLogArchiveCollector>(),
        scope.get<ClientConnectionTracker>()
    )
}
internal fun provideGatewayProtocolHandler(scope: Scope, it: ParametersHolder): GatewayProtocolHandler {
    return GatewayProtocolHandler(scope.get<DevEnvironmentManager>(), scope.get<PluginManager>(), scope.get<SnackbarManager>(), scope.get<WindowManager>(), scope.get<I18n>())
}
internal fun provideClientConnectionTracker(scope: Scope, it: ParametersHolder): ClientConnectionTracker {
    // The log collection service and the host connection methods also request
    // ClientConnectionTracker. Whether they share one instance depends on how this definition is
    // registered.
    return ClientConnectionTracker(scope.get<DiscoveryService>(), scope.get<StationServicesClientProvider>(), scope.get<AppRestartInhibitor>())
}
internal fun provideHostConnectionMethods(scope: Scope, it: ParametersHolder): HostConnectionMethods {
    // Dependencies are resolved when this function runs, not when the module loads. A missing
    // definition therefore surfaces the first time HostConnectionMethods is requested.
    return HostConnectionMethods(
        scope.get<BuiltInServer>(),
        scope.get<JBClientConnectionHandleManager>(),
        scope.get<JBClientManager>(),
        scope.get<EnvironmentVisibilityManager>(),
        scope.get<StatisticsManager>(),
        scope.get<ClientConnectionTracker>(),
        scope.get<StationServicesClientProvider>(),
        scope.get<DiscoveryService>(),
        scope.get<SettingsManager>(),
        scope.get<CoroutineScope>()
    )
}
