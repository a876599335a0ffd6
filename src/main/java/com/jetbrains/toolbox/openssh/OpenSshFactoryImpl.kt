/*
 * Builds one OpenSshAskpassRunner for each create call. The caller's connection, executable and
 * listener lists are combined with the injected validator, agent factory, file system and scope.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope
import okio.FileSystem

class OpenSshFactoryImpl(
  private val validator: SshExecutableValidator,
  private val sshAgentInterfaceFactory: SshAgentInterfaceFactory,
  private val fileSystem: FileSystem,
  private val scope: CoroutineScope,
) : OpenSshFactory {
  /**
   * Keeps no state between calls; note that connectionInfo is passed before sshExecutable, the
   * reverse of the parameter order.
   */
  override fun create(
    sshExecutable: String,
    connectionInfo: ConnectionInfo,
    beforeSshListeners: List<BeforeSshListener>,
    afterSshListeners: List<AfterSshListener>,
    beforeSshAddListeners: List<BeforeSshAddListener>,
    afterSshAddListeners: List<AfterSshAddListener>,
    onAskpassRequestSshAddListeners: List<OnAskpassRequestSshAddListener>,
  ): OpenSsh = OpenSshAskpassRunner(
    connectionInfo,
    sshExecutable,
    validator,
    beforeSshListeners,
    afterSshListeners,
    beforeSshAddListeners,
    afterSshAddListeners,
    onAskpassRequestSshAddListeners,
    sshAgentInterfaceFactory,
    fileSystem,
    scope,
  )
}
