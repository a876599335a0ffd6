/*
 * Assembles the Koin graph for the main process as one module. It pulls in every feature module
 * and adds a few singletons that wire the frontend launcher and the rhizome kernel. The kernel's
 * coroutine context is registered under the "rhizome" qualifier and shared by the embedded window
 * worker and the test windows provider. Definitions are built lazily on first get, except the
 * createdAtStart ones, which Koin builds when it starts.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.accounts.space.accountsSpaceModule
import com.jetbrains.toolbox.coreModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.extension.extensionIntegrationModule
import com.jetbrains.toolbox.environment.environmentDescriptorModule
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.feedjet.feedjetModule
import com.jetbrains.toolbox.fileAssociationsWindows.fileAssociationsWindowsModule
import com.jetbrains.toolbox.fleet.core.fleetCoreModule
import com.jetbrains.toolbox.fleet.fleetModule
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ea.eaModule
import com.jetbrains.toolbox.ea.eaModuleWithDummySubmitter
import com.jetbrains.toolbox.licensing.jba.licensesJbaModule
import com.jetbrains.toolbox.licensing.licenseModule
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.gateway.coreGatewayModule
import com.jetbrains.toolbox.gateway.gatewayModule
import com.jetbrains.toolbox.agentNetworkApiUtils.agentNetworkApiUtilsModule
import com.jetbrains.toolbox.devcontainers.devcontainersModule
import com.jetbrains.toolbox.docker.dockerModule
import com.jetbrains.toolbox.rpc.rpcClientModule
import com.jetbrains.toolbox.openssh.openSshModule
import com.jetbrains.toolbox.opensshAskpass.openSshAskpassModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.project.fleet.projectFleetModule
import com.jetbrains.toolbox.project.intellij.projectIntellijModule
import com.jetbrains.toolbox.project.projectModule
import com.jetbrains.toolbox.project.vs.projectVisualStudioModule
import com.jetbrains.toolbox.protocolhandler.protocolHandlerModule
import com.jetbrains.toolbox.registrationWindows.registrationWindowsModule
import com.jetbrains.toolbox.resharper.resharperModule
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.shortcutsWindows.shortcutsWindowsModule
import com.jetbrains.toolbox.spaceDesktop.spaceDesktopModule
import com.jetbrains.toolbox.state.sharedStateModule
import com.jetbrains.toolbox.station.comms.stationCommunicationsModule
import com.jetbrains.toolbox.tbe.test.access.tbeTestAccessModule
import com.jetbrains.toolbox.theme.themeModule
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.ui.uiModule
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.webserver.webserverModule
import org.koin.dsl.module
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.TestWindowsProviderImpl
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.ui.FrontendWindowEmbeddedWorker
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus
import org.koin.core.qualifier.named

/**
 * Included modules are merged into this one, so their definitions share one container and can
 * get() each other's types whatever their order in the list.
 */
val mainModule = module {
  // The list is evaluated once, when this top-level val is first read, so the Build.isSNAPSHOT
  // choice below stays fixed for the life of the process.
  includes(
    accountsModule,
    accountsJbaModule,
    accountsJbaKeychainAuthManagerModule,
    accountsSpaceModule,
    accountsEnterpriseModule,
    accountsEnterpriseKeychainAuthManagerModule,
    licensesJbaModule,
    licenseModule,
    coreModule,
    diskUsageModule,
    dotDesktopFilesModule,
    environmentDescriptorModule,
    // Snapshot builds only log their exceptions; others offer to report them.
    if (Build.isSNAPSHOT) eaModuleWithDummySubmitter else eaModule,
    educationalModule,
    enterpriseModule,
    extensionIntegrationModule,
    feedjetModule,
    feedModule,
    fileAssociationsWindowsModule,
    fleetCoreModule,
    fleetModule,
    coreGatewayModule,
    gatewayModule,
    agentNetworkApiUtilsModule,
    rpcClientModule,
    dockerModule,
    devcontainersModule,
    frontendApiModule,
    intellijModule,
    interopModule,
    jbClientModule,
    macOSmodule,
    networkModule,
    openSshModule,
    openSshAskpassModule,
    packageExtractorsModule,
    projectModule,
    projectFleetModule,
    projectIntellijModule,
    projectVisualStudioModule,
    protocolHandlerModule,
    registrationWindowsModule,
    resharperModule,
    rhizomeModule,
    settingsModule,
    sharedStateModule,
    shellModule,
    shortcutsWindowsModule,
    spaceDesktopModule,
    stationCommunicationsModule,
    themeModule,
    toolsModule,
    uiModule,
    viewModelModule,
    webserverModule,
    tbeTestAccessModule
  )

  // Eager creation means the launcher exists as soon as Koin starts. It receives the Koin instance
  // itself so it can resolve further dependencies when it needs them.
  single(createdAtStart = true) { FrontendLauncher(getKoin()) }
  // The main instance leads the rhizome kernel and keeps its DB beside the settings.
  single<CoroutineContext>(named("rhizome")) {
    // getAll collects every EntityType bound in any included module, so a new entity type only
    // needs a declaration in its own module to reach the kernel. Being a single, the kernel is
    // initialized once, on the first request for this qualifier.
    initializeKernel(get(), false, getAll<EntityType<*>>(), get<WellKnownPaths>().toolboxDataLocation, get())
  }
  // The worker's queries run in the kernel, as FrontendLauncher's do.
  single(createdAtStart = true) {
    // Because this worker is created at start and asks for the rhizome context, the kernel is
    // initialized at Koin startup too. The lazy wrapper defers building FrontendWindowWorker until
    // the embedded worker first uses it. Adding the kernel context to the scope yields a new scope
    // in which the kernel's context elements replace any elements with the same key in the base
    // scope.
    FrontendWindowEmbeddedWorker(get(), lazy { get<FrontendWindowWorker>() }, get<CoroutineScope>() + get<CoroutineContext>(named("rhizome")))
  }
  // The provider is built only on first request and receives the same kernel context; the
  // qualifier alone picks it, and the type comes from the constructor parameter.
  single<TestWindowsProvider> { TestWindowsProviderImpl(get(named("rhizome"))) }

}
