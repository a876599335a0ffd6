package com.jetbrains.toolbox.gateway.ssh

import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope

/**
 * A stateless factory. The returned handle owns the forwarding over sshProcess within
 * coroutineScope. authToken is passed through unchanged, including null.
 */
object SshPortForwarder {
  /**
   * Creates an [SshForwardedConnectionHandle] for [remotePort] on [remoteAddress] and the given [localAddress],
   * running over [sshProcess] within [coroutineScope].
   */
  fun forwardPort(
    localAddress: InetAddress,
    remoteAddress: InetAddress,
    remotePort: Int,
    sshProcess: SshProcess,
    coroutineScope: CoroutineScope,
  ): SshForwardedConnectionHandle = SshForwardedConnectionHandle(localAddress, remoteAddress, remotePort, sshProcess, coroutineScope)

  /**
   * Creates an [SshAgentConnectionHandle] for an agent connection between [remoteAddress] and [localAddress],
   * running over [sshProcess] within [coroutineScope].
   */
  fun forwardAgentConnection(
    localAddress: InetAddress,
    remoteAddress: InetAddress,
    remotePort: Int,
    authToken: String?,
    sshProcess: SshProcess,
    coroutineScope: CoroutineScope,
  ): SshAgentConnectionHandle = SshAgentConnectionHandle(localAddress, remoteAddress, remotePort, authToken, sshProcess, coroutineScope)
}
