/*
 * Returns a client for talking to the IDE behind a given connection.
 */
package com.jetbrains.toolbox.station.comms.services

interface StationServicesClientProvider {
  fun clientFor(ideConnection: IdeConnection): StationServicesClientToIde

}
