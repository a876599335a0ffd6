/*
 * Lists the ways an SSH check can fail, as returned by SshConnectionValidator. Fixed cases sit in
 * one enum, and data classes carry details such as exit codes, output, host names, paths and
 * reasons. Because the interface is sealed, a when over it can cover every case without an else
 * branch.
 */
package com.jetbrains.toolbox.api.remoteDev.ssh.validation

/**
 * Why an SSH connection failed.
 */
sealed interface SshValidationFailure {
    enum class SimpleValidationFailures : SshValidationFailure {
        HOST_UNREACHABLE,
        CONNECTION_TIMEOUT,
        CONNECTION_REFUSED,
        WRONG_CREDENTIALS,
        FORWARDING_PROHIBITED
    }

    data class UnknownSshValidationFailure(val exitCode: Int, val stdout: String, val stderr: String) : SshValidationFailure

    data class UnresolvedHostname(val hostname: String, val reason: String) : SshValidationFailure

    data class TooWidePermissions(val key: String) : SshValidationFailure

    data class InaccessibleFile(val fileType: String, val path: String, val reason: String) : SshValidationFailure

    data class HostKeyVerificationFailed(val host: String) : SshValidationFailure

    data class NonZeroExitCode(val exitCode: Int) : SshValidationFailure

    data class SshAgentConflict(val identityAgentPath: String, val sshAuthSock: String?) : SshValidationFailure
}
