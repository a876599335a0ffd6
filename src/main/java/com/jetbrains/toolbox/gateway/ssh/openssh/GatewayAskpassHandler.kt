/*
 * Answers askpass prompts by forwarding the session id and prompt text to the SSH authentication
 * manager and returning whatever input it yields, possibly null.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.opensshAskpass.AskpassHandler

class GatewayAskpassHandler(private val authenticationManager: SshAuthenticationManager) : AskpassHandler {
    override suspend fun handleAskpass(sessionId: String, askpass: String): String? =
        authenticationManager.requestInput(sessionId, askpass)
}
