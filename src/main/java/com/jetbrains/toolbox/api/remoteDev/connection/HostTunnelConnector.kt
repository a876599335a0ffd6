/*
 * Lets a provider forward an environment's port to a local address. TCP is the only protocol, and
 * the default support check accepts only it.
 */
package com.jetbrains.toolbox.api.remoteDev.connection

import java.net.InetAddress

/**
 * Forwards ports of the environment to this machine.
 */
interface HostTunnelConnector {
    enum class Protocol {
        TCP
    }

    fun isProtocolSupported(protocol: Protocol): Boolean = protocol == Protocol.TCP

    fun forwardIdePort(
        protocol: Protocol,
        remoteAddress: InetAddress,
        remotePort: Int,
        localAddress: InetAddress
    ): ForwardedConnectionHandle
}
