package com.jetbrains.toolbox.api.remoteDev.ssh.validation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

/**
 * Tries an SSH connection; an empty list means it works.
 */
interface SshConnectionValidator {
    suspend fun validate(devEnvironmentId: String, config: SshConnectionInfo): List<SshValidationFailure>
}
