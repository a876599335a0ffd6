/*
 * Checks an SSH configuration for one environment of a fixed provider by opening a connection
 * through the connection service and returning that connection's list of validation failures.
 */
package com.jetbrains.toolbox.gateway.ssh.validation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SshConnectionValidatorImpl(
    private val forProvider: DevEnvironmentProviderId,
    private val sshConnectionService: SshConnectionService
) : SshConnectionValidator {

    /**
     * Switches to the IO dispatcher so the connect and validate calls run off the caller's
     * dispatcher.
     */
    override suspend fun validate(devEnvironmentId: String, config: SshConnectionInfo): List<SshValidationFailure> = withContext(Dispatchers.IO) {
        // The raw id string is tied to the provider given at construction.
        val id = DevEnvironmentId(forProvider, devEnvironmentId)
        val connection = sshConnectionService.connect(id, config)
        return@withContext connection.validate()
    }
}
