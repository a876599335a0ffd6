package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.isFromTbe
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock

/**
 * Joins the tools of every source (the first source that lists a tool wins), lets each updater
 * adjust the set in turn, and keys the result by application type.
 */
class AvailableToolProviderImpl(
    availableToolSources: List<AvailableToolSource>,
    availableToolsUpdaters: List<AvailableToolsUpdater>,
    private val feedProvider: FeedProvider,
    private val clock: Clock,
    coroutineScope: CoroutineScope,
) : AvailableToolProvider {

    override val state: StateFlow<AvailableTools> =
        combine(availableToolSources.map { it.state }) { sources ->
            val tools = sources.flatMap { it }.distinctBy { it.tool.applicationType }.toSet()
            val updated = availableToolsUpdaters.fold(tools) { current, updater -> updater.update(current) }
            // The organisation's feed, once read, marks the tools as its own.
            AvailableTools(updated.associateBy { it.tool.applicationType }, fromTbe = feedProvider.feed.value.source.isFromTbe(), updatedAt = clock.now())
        }.stateIn(coroutineScope, SharingStarted.Eagerly, AvailableTools.empty)

    override suspend fun awaitRemoteFeedUpdate() {
        state.drop(1).first()
    }
}
