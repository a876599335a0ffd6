/*
 * Sealed set of SSH failure kinds. Each one is also an SshEvent, so failures and progress events
 * can be handled together in one exhaustive when over SshEvent.
 */
package com.jetbrains.toolbox.openssh

sealed interface SshError : SshEvent {
    data class UnresolvedHostname(val hostname: String, val reason: String) : SshError
    data object ConnectionTimeout : SshError
    data object ConnectionRefused : SshError
    data object AuthenticationError : SshError
    data class InaccessibleFile(val type: String, val path: String, val reason: String) : SshError
    data class TooWidePermissions(val keyPath: String) : SshError
    data class UnknownError(val exitCode: Int, val stdout: String, val stderr: String) : SshError
    data class HostKeyVerificationFailed(val host: String) : SshError
    /**
     * sshAuthSock is nullable, so this conflict can be reported even when no socket value was
     * available.
     */
    data class SshAgentConflict(val identityAgentPath: String, val sshAuthSock: String?) : SshError
    data object ForwardingProhibited : SshError
    data object HostUnreachable : SshError
}
