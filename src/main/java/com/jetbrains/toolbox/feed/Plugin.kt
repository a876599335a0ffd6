/*
 * Models one plugin entry decoded from a feed by kotlinx.serialization, routing name and
 * description through the feed interning serializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and version must be present; the other fields default to empty strings or null.
 */
@Serializable
data class Plugin(
    val id: PluginId,
    @Serializable(FeedInterningStringSerializer::class)
    val name: String = "",
    @Serializable(FeedInterningStringSerializer::class)
    val description: String = "",
    @SerialName("icon_url")
    val icon: DataUrl? = null,
    val url: DataUrl? = null,
    val version: BuildNumber,
    @SerialName("compatible_range")
    val compatibleRange: BuildRange? = null,
)
