/*
 * Serializable mapping from each tool channel ID to its idle state.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

@Serializable
data class Tools(val map: Map<ChannelId, SerializableIdleState>)
