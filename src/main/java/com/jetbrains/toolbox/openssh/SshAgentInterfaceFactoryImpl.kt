/*
 * Builds the ssh-add based agent interface, passing the environment, the askpass listeners and the
 * coroutine scope through unchanged.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope

class SshAgentInterfaceFactoryImpl : SshAgentInterfaceFactory {
    override fun create(
        environment: Map<String, String>,
        onAskPassCallbacks: List<OnAskpassRequestSshAddListener>,
        coroutineScope: CoroutineScope,
    ): SshAgentInterface = SshAddAgentInterface(environment, onAskPassCallbacks, coroutineScope)
}
