/*
 * Koin modules that wire the station communication services together. The lazy module registers
 * the host application, a discovery service stamped with the build number, two path-named request
 * handlers and a client provider, all as singletons that are built on first lookup. The eager
 * module includes the lazy one and adds a server that is built as soon as Koin starts. A
 * CoroutineScope must come from a module not defined here. A private module offers stub discovery
 * and client-provider bindings.
 */
package com.jetbrains.toolbox.station.comms

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.station.comms.discovery.DiscoveryHandler
import com.jetbrains.toolbox.station.comms.services.ClientProviderStub
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.DiscoveryServiceStub
import com.jetbrains.toolbox.station.comms.services.LogFilesServiceHandler
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider

import kotlinx.coroutines.CoroutineScope

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val stationCommunicationsLazyModule = module {
  single { ToolboxServicesHostApplication() } bind ServicesServerHostApplication::class
  single { DefaultDiscoveryService(get<ServicesServerHostApplication>(), Build.buildNumber) } bind DiscoveryService::class
  // Both this lookup and get<DiscoveryService>() resolve to the single instance from the line
  // above.
  single(named("/discovery")) { DiscoveryHandler(get<DefaultDiscoveryService>()) } bind StationServiceRequestHandler::class
  // The names keep the two StationServiceRequestHandler bindings apart.
  single(named("/remoteDev/getLogs")) { LogFilesServiceHandler(get<DiscoveryService>()) } bind StationServiceRequestHandler::class
  single { ToolboxStationServicesClientProvider(get<CoroutineScope>(), get<DiscoveryService>()) } bind StationServicesClientProvider::class
}

val stationCommunicationsModule = module {
  includes(stationCommunicationsLazyModule)
  // createdAtStart builds the server when Koin starts rather than on first lookup.
  single(createdAtStart = true) { NettyServicesServerBase(get<CoroutineScope>(), get<ServicesServerHostApplication>()) }
}

/**
 * A stub module providing stub implementations of the common services.
 */
private val dummyStationCommunicationsModule = module {
  single<DiscoveryService> { DiscoveryServiceStub() }
  single<StationServicesClientProvider> { ClientProviderStub() }
}
