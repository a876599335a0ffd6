package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.netty.client.NettyStationServicesClient
import java.net.UnixDomainSocketAddress

/**
 * Calls the services of a connected IDE on the socket its hello named.
 */
class StationServicesClientToIde(val ideConnection: IdeConnection) :
  StationServicesClient by NettyStationServicesClient(UnixDomainSocketAddress.of(ideConnection.stationCommunicationAddress))
