/*
 * Builds an SshAgentInterface from environment variables, askpass listeners and a coroutine scope.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope

interface SshAgentInterfaceFactory {

    fun create(
        environment: Map<String, String>,
        onAskPassCallbacks: List<OnAskpassRequestSshAddListener>,
        coroutineScope: CoroutineScope
    ): SshAgentInterface
}
