/*
 * Models each outcome of a handshake with the remote agent as a closed hierarchy, so a when over
 * it must cover every case. Failed groups the outcomes that stop the connection for a version or
 * error reason, while Success and UserCancelled sit outside it. retrieveErrorMessage turns an
 * outcome into a user-facing message.
 */
package com.jetbrains.toolbox.rpc.model

import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider

sealed interface HandshakeResult {
    /**
     * UserCancelled is not a Failed, so a check for Failed will not catch a cancellation.
     */
    sealed interface Failed : HandshakeResult

    data object Success : HandshakeResult

    data object UserCancelled : HandshakeResult

    data class Error(val errorMessage: String) : Failed

    data class UpdateNeeded(val minimalVersion: AgentNetworkApiInfoProvider.VersionNumber) : Failed

    data object ServerWillUpdate : Failed

    /**
     * When redeploy is true, the message ends with a note that the server was asked to quit.
     */
    data class ClientFailure(
        val localVersion: AgentNetworkApiInfoProvider.VersionNumber,
        val remoteVersion: AgentNetworkApiInfoProvider.VersionNumber,
        val redeploy: Boolean
    ) : Failed

    data class ServerFailure(
        val localVersion: AgentNetworkApiInfoProvider.VersionNumber,
        val minimalVersion: AgentNetworkApiInfoProvider.VersionNumber
    ) : Failed

    fun retrieveErrorMessage(): String? {
        // The when has no else branch, so adding a subtype stops compilation until it gets a
        // message here.
        return when (this) {
            is Error -> {
                "Handshake failed with error: $errorMessage"
            }

            is ClientFailure -> {
                "Handshake failed because Toolbox Agent doesn't meet requirements. Remote side version: ${remoteVersion.toUserFriendlyString()}. Local side version: ${localVersion.toUserFriendlyString()} ${"Requested server quit".takeIf { redeploy }.orEmpty()}"
            }

            is ServerFailure -> {
                "Handshake failed because Toolbox App doesn't meet requirements of remote side. Minimal required version: ${minimalVersion.toUserFriendlyString()}"
            }

            is ServerWillUpdate -> {
                "Handshake needs to be restarted because remote side promised to update"
            }

            is UpdateNeeded -> {
                "Remote side asked for update to version greater or equal to ${minimalVersion.toUserFriendlyString()}"
            }

            UserCancelled -> {
                "User decided to cancel the connection"
            }

            // Success is the only outcome without a message, so a null result means the handshake
            // succeeded.
            Success -> null
        }
    }
}
