package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.gateway.config.EnterpriseAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.impl.RemoteProxyPasswordConfigurationProvider
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocationImpl
import com.jetbrains.toolbox.gateway.ssh.SshOutputDumpImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.tools.ToolHintParserImpl
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.openssh.CommonOpenSshPathsProvider
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope

// Koin definition bodies that build gateway services and their dependencies from the scope.

internal fun createJbAccountConfigurationProvider(scope: Scope, params: ParametersHolder): JBAccountConfigurationProvider =
    JBAccountConfigurationProvider(scope.get<JetBrainsAccountProvider>())

internal fun createEnterpriseAccountConfigurationProvider(
    scope: Scope,
    params: ParametersHolder
): EnterpriseAccountConfigurationProvider {
    val manager = scope.get<SettingsManager>()
    val provider = scope.get<ToolboxEnterpriseAccountProvider>()
    return EnterpriseAccountConfigurationProvider(manager, provider, scope.get<EnterpriseConfigManager>())
}

internal fun createRemoteProxyPasswordConfigurationProvider(
    scope: Scope,
    params: ParametersHolder
): RemoteProxyPasswordConfigurationProvider =
    RemoteProxyPasswordConfigurationProvider(scope.get<Keychain>())

internal fun createRemoteEventHandler(scope: Scope, params: ParametersHolder): RemoteEventHandler {
    val notifications = scope.get<Notifications>()
    val manager = scope.get<SnackbarManager>()
    return RemoteEventHandler(notifications, manager, scope.get<UrlHandler>())
}

/**
 * Nothing is taken from the scope here.
 */
internal fun createToolToConnectionAssociationManager(
    scope: Scope,
    params: ParametersHolder
): ToolToConnectionAssociationManager = ToolToConnectionAssociationManager()

/**
 * Callers receive the default implementation behind the DevEnvironmentActionProvider interface.
 */
internal fun createDevEnvironmentActionProvider(scope: Scope, params: ParametersHolder): DevEnvironmentActionProvider {
    val collector = scope.get<RemoteDevLogArchiveCollector>()
    return DefaultDevEnvironmentActionProvider(collector, scope.get<UIGlobalState>())
}

/**
 * The handler runs its work in the CoroutineScope taken from the container, so its jobs share
 * whatever lifetime that scope has. A missing definition for any of these types makes Koin throw
 * when the handler is created.
 */
internal fun createClientConnectionHandler(scope: Scope, params: ParametersHolder): ClientConnectionHandler {
    val devEnvironmentManager = scope.get<DevEnvironmentManager>()
    val tracker = scope.get<ClientConnectionTracker>()
    val sshAuthenticationManager = scope.get<SshAuthenticationManager>()
    val windowManager = scope.get<WindowManager>()
    val state = scope.get<UIGlobalState>()
    val i18nManager = scope.get<I18nManager>()
    return ClientConnectionHandler(
        devEnvironmentManager,
        tracker,
        sshAuthenticationManager,
        windowManager,
        state,
        i18nManager,
        scope.get<CoroutineScope>()
    )
}

/**
 * File reads go through whichever okio FileSystem is registered, not the process file system
 * directly.
 */
internal fun createIntellijSshConfigImporter(scope: Scope, params: ParametersHolder): IntellijSshConfigImporter =
    IntellijSshConfigImporter(scope.get<FileSystem>())

/**
 * This needs IntellijSshConfigImporter to be registered as well, because it is resolved from the
 * same scope.
 */
internal fun createIntellijSshConfigManager(scope: Scope, params: ParametersHolder): IntellijSshConfigManager {
    val manager = scope.get<ToolManager>()
    return IntellijSshConfigManager(manager, scope.get<IntellijSshConfigImporter>())
}

internal fun createJbrDistributionProvider(scope: Scope, params: ParametersHolder): JbrDistributionProvider =
    JbrDistributionProvider()

/**
 * The remote qualifier is kept only for the lambda below. Each call resolves a ProjectManager
 * under that qualifier and passes the environment id as a Koin parameter, so resolution waits
 * until a request names an environment instead of happening when the handler is built.
 */
internal fun createIdeConnectionRequestHandler(
    remote: StringQualifier,
    scope: Scope,
    params: ParametersHolder
): IdeConnectionRequestHandler {
    val parser = scope.get<ToolHintParser>()
    val manager = scope.get<DevEnvironmentManager>()
    // Resolves the remote project manager for the given dev environment.
    val projectManagerFactory = { id: DevEnvironmentId ->
        scope.get<ProjectManager>(remote) { parametersOf(id) }
    }
    return IdeConnectionRequestHandler(parser, manager, projectManagerFactory, scope.get<CoroutineScope>())
}

/**
 * The settings and the common OpenSSH paths are both passed in, so the implementation can consult
 * each when it locates the ssh executable.
 */
internal fun createSshExecutableLocation(scope: Scope, params: ParametersHolder): SshExecutableLocation {
    val manager = scope.get<SettingsManager>()
    return SshExecutableLocationImpl(manager, scope.get<CommonOpenSshPathsProvider>())
}

internal fun createToolHintParser(scope: Scope, params: ParametersHolder): ToolHintParser =
    ToolHintParserImpl()

/**
 * The return type is the implementation class rather than an interface, which is what lets the
 * lookup in createSshDiagnosticInfoCollectorFactory find it.
 */
internal fun createSshOutputDump(scope: Scope, params: ParametersHolder): SshOutputDumpImpl {
    val system = scope.get<FileSystem>()
    val scheduler = scope.get<BackgroundTaskScheduler>()
    val clock = scope.get<Clock>()
    return SshOutputDumpImpl(system, scheduler, clock, scope.get<CoroutineScope>())
}

internal fun createSshDiagnosticInfoCollectorFactory(
    scope: Scope,
    params: ParametersHolder
): SshDiagnosticInfoCollectorFactory {
    // The dump is looked up by its concrete type SshOutputDumpImpl, so it must be registered under
    // that type. A definition bound only to an interface would not satisfy this lookup.
    val outputDump = scope.get<SshOutputDumpImpl>()
    return SshDiagnosticInfoCollectorFactory(outputDump, scope.get<FileSystem>())
}
