/*
 * Turns a request to forward an IDE port into an SSH port forward, passing the addresses and port
 * to SshPortForwarder together with the SshProcess and coroutine scope this connector was built
 * with.
 */
package com.jetbrains.toolbox.gateway.ssh.connection

import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.ssh.SshPortForwarder
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope

class SshHostTunnelConnector(
  private val sshProcess: SshProcess,
  private val globalCoroutineScope: CoroutineScope,
) : HostTunnelConnector {
  override fun forwardIdePort(
    protocol: HostTunnelConnector.Protocol,
    remoteAddress: InetAddress,
    remotePort: Int,
    localAddress: InetAddress,
  ): ForwardedConnectionHandle {
    // The local address goes first here, ahead of the remote address and port, unlike this
    // method's parameter order.
    return SshPortForwarder.forwardPort(localAddress, remoteAddress, remotePort, sshProcess, globalCoroutineScope)
  }
}
