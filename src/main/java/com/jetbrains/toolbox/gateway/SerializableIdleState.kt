/*
 * Pairs a channel with an installed tool as one value for kotlinx serialization.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.serialization.Serializable

@Serializable
data class SerializableIdleState(
    val channel: Channel,
    val tool: InstalledTool
)
