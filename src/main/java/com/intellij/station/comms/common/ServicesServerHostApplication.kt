/*
 * Describes the host side of the services server: which endpoint names it knows, the handler for
 * each, the Unix domain socket it binds, and an optional extra link address, which defaults to
 * null.
 */
package com.intellij.station.comms.common

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.utils.StationConstants
import java.net.UnixDomainSocketAddress

interface ServicesServerHostApplication {

  fun getKnownEndpoints(): List<String>
  /**
   * The nullable result lets an implementation report an endpoint that it does not serve.
   */
  fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>?

  fun getAdditionalLinkAddress(): UnixDomainSocketAddress? = null

  fun getBindAddress(): UnixDomainSocketAddress
  
  companion object {
    private val dummy = object : ServicesServerHostApplication {
      override fun getKnownEndpoints(): List<String> = emptyList()

      override fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>? = null
      
      override fun getBindAddress(): UnixDomainSocketAddress = StationConstants.stationAddress
    }
  }
}
