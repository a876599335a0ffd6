/*
 * Serializable sealed result with a Success case holding a FleetStatusDto and a Failure case
 * holding a text reason.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FleetStatusDto
import kotlinx.serialization.Serializable

@Serializable
sealed interface FleetLaunchResult {
    @Serializable
    class Success(val status: FleetStatusDto) : FleetLaunchResult
    @Serializable
    class Failure(val reason: String) : FleetLaunchResult
}
