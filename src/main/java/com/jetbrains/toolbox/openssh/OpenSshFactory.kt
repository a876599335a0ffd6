package com.jetbrains.toolbox.openssh

interface OpenSshFactory {
  /**
   * Builds an OpenSsh for one id, keeping ssh and ssh-add listener lists separate.
   */
  fun create(
    id: String,
    connectionInfo: ConnectionInfo,
    beforeSshListeners: List<BeforeSshListener>,
    afterSshListeners: List<AfterSshListener>,
    beforeSshAddListeners: List<BeforeSshAddListener>,
    afterSshAddListeners: List<AfterSshAddListener>,
    onAskpassRequestSshAddListeners: List<OnAskpassRequestSshAddListener>,
  ): OpenSsh
}
