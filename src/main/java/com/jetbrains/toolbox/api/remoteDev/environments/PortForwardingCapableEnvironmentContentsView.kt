package com.jetbrains.toolbox.api.remoteDev.environments

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector

/**
 * An environment whose provider forwards its ports.
 */
interface PortForwardingCapableEnvironmentContentsView : EnvironmentContentsView {
    val hostTunnelConnector: HostTunnelConnector
}
