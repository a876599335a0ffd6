package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * The id of an installed tool's channel on the agent's side.
 */
@Serializable
@JvmInline
value class RemoteChannelId(val value: String) {
    override fun toString(): String = value
}
