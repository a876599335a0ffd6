/*
 * Builds a FeedFilter from the environment descriptor's allowed and disallowed tool lists, mapping
 * each tool type to an optional set of builds.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.feed.BuildFilter
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.ToolFilter

/**
 * Limits the set of offered tools according to the descriptor set
 * on the environment level.
 */
class EnvironmentFeedFilterProvider(private val environmentDescriptorProvider: EnvironmentDescriptorProvider) :
    FeedFilterProvider {
    override suspend fun getFeedFilter(): FeedFilter? {
        val tools = environmentDescriptorProvider.descriptor.value.tools
        // Returns null, meaning no filter, when there is no allow-list and the deny-list is empty.
        if (tools.allowed == null && tools.disallowed.isEmpty()) {
            return null
        }
        // associate keeps the last entry for a repeated type, and toSet drops duplicate builds, so
        // builds [1,1,2] become {1,2}; a null allowed list gives a null first ToolFilter.
        return FeedFilter(
            tools.allowed?.associate { toolFilter ->
                toolFilter.type to BuildFilter(toolFilter.builds?.toSet())
            }?.let(::ToolFilter),
            ToolFilter(
                // disallowed cannot be null
                tools.disallowed.associate { toolFilter ->
                    toolFilter.type to BuildFilter(toolFilter.builds?.toSet())
                },
            ),
            null,
            false,
        )
    }
}
