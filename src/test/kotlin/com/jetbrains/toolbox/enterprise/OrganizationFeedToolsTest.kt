/*
 * Feeds `AvailableToolProviderImpl` from two hand-driven flows, a feed whose `source` says whether
 * it is the organisation's and a single tool source, and reads `fromTbe` from the provider's
 * state. The test first sees a state from the non-organisation feed. It then switches the feed's
 * source, pushes a new tools value, and waits for the flag to turn true.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.feed.FEED_FROM_TBE
import com.jetbrains.toolbox.feed.FEED_NOT_FROM_TBE
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.provider.AvailableToolProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolSource
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock

/**
 * The tools list of a machine in an organisation waits for the organisation's tools: the available
 * tools say whether the feed they come from is the organisation's.
 */
class OrganizationFeedToolsTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun `the tools of the organisation's feed are marked as its own`() = runBlocking<Unit> {
        // The feed starts empty and marked `FEED_NOT_FROM_TBE`, with empty lists and map.
        val feed = MutableStateFlow(FeedV2WithSource(emptyList(), emptyList(), emptyList(), FEED_NOT_FROM_TBE, emptyMap()))
        val tools = MutableStateFlow<Collection<ToolWithVersions>>(emptyList())
        val provider = AvailableToolProviderImpl(
            listOf(object : AvailableToolSource { override val state = tools }),
            emptyList(),
            object : FeedProvider { override val feed = feed },
            Clock.System,
            scope,
        )
        // The first state that differs from `AvailableTools.empty` must already carry `fromTbe ==
        // false`.
        assertFalse(withTimeout(10_000) { provider.state.first { it != AvailableTools.empty } }.fromTbe)

        // The organisation's feed arrives; its tools follow it.
        feed.value = feed.value.copy(source = FEED_FROM_TBE)
        // `emptySet()` is not equal to the `emptyList()` already held (a List never equals a Set),
        // so the StateFlow emits and the tools arrive again after the feed's source changed.
        tools.value = emptySet()
        // The wait ends only once a state marked as coming from the organisation's feed appears.
        withTimeout(10_000) { provider.state.first { it.fromTbe } }
    }
}
