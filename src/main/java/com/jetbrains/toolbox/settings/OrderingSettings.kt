package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

/**
 * The order the user gave to the installed tools' channels; channels not listed follow them.
 */
@Serializable
data class OrderingSettings(
    val installed: List<ChannelId> = emptyList(),
)
