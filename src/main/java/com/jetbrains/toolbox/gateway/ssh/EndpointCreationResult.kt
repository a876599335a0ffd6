/*
 * Outcome of building an Endpoint from a connection string: the endpoint with its unsupported
 * option keys, or a failure reason.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.serialization.Serializable

@Serializable
sealed interface EndpointCreationResult {
    data class Success(val connectionInfo: Endpoint, val ignoredOptions: List<String>) : EndpointCreationResult
    data class Failure(val reason: String) : EndpointCreationResult
}
