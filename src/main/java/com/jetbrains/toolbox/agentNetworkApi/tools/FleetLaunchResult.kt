package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.fleet.FleetStatus
import kotlinx.serialization.Serializable

/**
 * Sealed, so the serialized form records whether the result is Success or Failure.
 */
@Serializable
sealed interface FleetLaunchResult {
    @Serializable
    class Success(val status: FleetStatus) : FleetLaunchResult
    @Serializable
    class Failure(val reason: String) : FleetLaunchResult
}
