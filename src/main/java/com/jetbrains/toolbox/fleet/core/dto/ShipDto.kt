package com.jetbrains.toolbox.fleet.core.dto

import kotlinx.serialization.Serializable

/**
 * One ship in the daemon's list of running ships; ships that are not running have no state.
 */
@Serializable
data class ShipDto(val shipState: ShipStateDto? = null) {
    @Serializable
    data class ShipStateDto(
        val workspaceId: String,
        val workspaceHost: String,
        val workspacePort: Int,
    )
}
