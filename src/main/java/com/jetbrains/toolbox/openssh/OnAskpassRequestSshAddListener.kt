package com.jetbrains.toolbox.openssh

/**
 * Hook given the ssh-add context when ssh-add asks the askpass helper for a passphrase.
 */
interface OnAskpassRequestSshAddListener {
    suspend fun onAskpassRequest(context: SshAddContext)
}
