package com.jetbrains.toolbox.openssh

interface OpenSshFactory {
  /**
   * Builds an OpenSsh for one ssh executable, keeping ssh and ssh-add listener lists separate.
   */
  fun create(
    sshExecutable: String,
    connectionInfo: ConnectionInfo,
    beforeSshListeners: List<BeforeSshListener>,
    afterSshListeners: List<AfterSshListener>,
    beforeSshAddListeners: List<BeforeSshAddListener>,
    afterSshAddListeners: List<AfterSshAddListener>,
    onAskpassRequestSshAddListeners: List<OnAskpassRequestSshAddListener>,
  ): OpenSsh
}
