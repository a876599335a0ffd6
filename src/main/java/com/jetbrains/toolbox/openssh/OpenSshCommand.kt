/*
 * Models three ssh invocations: run a command, forward a local port, or dump configuration, each
 * stating whether stderr is redirected.
 */
package com.jetbrains.toolbox.openssh

import java.net.InetAddress

sealed interface OpenSshCommand {
  val redirectStderr: Boolean

  data class Execute(
    val command: List<String>,
    val allocatePty: Boolean,
    val withDynamicProxy: Boolean,
    override val redirectStderr: Boolean,
  ) : OpenSshCommand

  data class ForwardLocalPort(
    val localAddress: InetAddress,
    val localPort: Int,
    val remoteLocalAddress: InetAddress,
    val remotePort: Int,
  ) : OpenSshCommand {
    /**
     * Fixed off here; only Execute lets the caller choose.
     */
    override val redirectStderr: Boolean = false
  }

  data object DumpConfig : OpenSshCommand {
    override val redirectStderr: Boolean = false
  }
}
