/*
 * A message the agent asks the app to show, tagged Info or Error.
 */
package com.jetbrains.toolbox.agentNetworkApi.event.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationDto(val level: Level, val message: String) {
    @Serializable
    enum class Level {
        Info,
        Error
    }
}
