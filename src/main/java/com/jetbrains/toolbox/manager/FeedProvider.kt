/*
 * Publishes the feed snapshot as a StateFlow, which always holds a current value.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

interface FeedProvider {
    val feed: StateFlow<FeedV2WithSource>
}
