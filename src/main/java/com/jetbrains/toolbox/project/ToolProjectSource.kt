/*
 * Project source kind that always carries the instant of its last interaction.
 */
package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolProjectSource: ProjectSource {
    val lastInteraction: Instant
}
