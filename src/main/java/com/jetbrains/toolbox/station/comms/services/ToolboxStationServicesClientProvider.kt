/*
 * Builds an IDE client from the address carried by the connection itself.
 */
package com.jetbrains.toolbox.station.comms.services

import kotlinx.coroutines.CoroutineScope

class ToolboxStationServicesClientProvider(
  private val coroutineScope: CoroutineScope,
  private val discoveryService: DiscoveryService,
) : StationServicesClientProvider {
  /**
   * Each call creates a separate client, and none is cached.
   */
  override fun clientFor(ideConnection: IdeConnection): StationServicesClientToIde = StationServicesClientToIde(ideConnection)
}
