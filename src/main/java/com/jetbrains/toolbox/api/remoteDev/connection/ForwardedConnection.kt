package com.jetbrains.toolbox.api.remoteDev.connection

/**
 * A forwarded port: [port] on this machine reaches [remotePort] on the environment.
 */
data class ForwardedConnection(val port: Int, val remotePort: Int)
