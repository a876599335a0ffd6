/*
 * Supplies discovery pieces that never change: a connection list that is always empty and status
 * flows with nothing emitting into them.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.discovery.IdeStatus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Discovery where no IDE ever connects.
 */
class DiscoveryServiceStub : DiscoveryService {
  /**
   * A fresh MutableStateFlow that nothing updates, so collectors see only the one empty list.
   */
  override val connectionsFlow: StateFlow<List<IdeConnection>> = MutableStateFlow(emptyList())

  /**
   * Each call makes a new flow that nothing emits to, so a collector waits without end.
   */
  override fun ideStatus(ideConnection: IdeConnection): SharedFlow<IdeStatus?> = MutableSharedFlow()
}

/**
 * Clients for IDEs that [DiscoveryServiceStub] never lists.
 */
class ClientProviderStub : StationServicesClientProvider {
  override fun clientFor(ideConnection: IdeConnection): StationServicesClientToIde = StationServicesClientToIde(ideConnection)
}
