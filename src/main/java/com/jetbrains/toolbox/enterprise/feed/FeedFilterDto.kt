package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.BuildFilter
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.ToolFilter
import kotlinx.serialization.Serializable

/**
 * The organisation server's tool filter (`/api/tools`): the tools it allows (none listed allows
 * all), the tools it hides, each optionally limited to some builds, and extra feeds.
 */
@Serializable
data class FeedFilterDto(
    val tools: List<Tool> = emptyList(),
    val disallowedTools: List<Tool> = emptyList(),
    val feeds: List<FeedLocation>? = null,
) {
    @Serializable
    data class Tool(val appType: ApplicationType, val builds: Set<BuildNumber>? = null)

    fun toFeedFilter(): FeedFilter = FeedFilter(
        allowedTools = tools.takeIf { it.isNotEmpty() }?.toToolFilter(),
        disallowedTools = disallowedTools.toToolFilter(),
        feeds = feeds,
        fromTbe = true,
    )

    private fun List<Tool>.toToolFilter() = ToolFilter(associate { it.appType to BuildFilter(it.builds) })
}
