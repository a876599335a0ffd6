/*
 * Builds a live per-OS feed from the v1 remote feed flow. Each v1 value is narrowed to the feed
 * items and patches whose OS equals currentRemoteOs, then converted to v2. Within each tool,
 * versions are then reduced to one per major-version and quality group. The source is taken from
 * the v1 value, and services, plugins and hashes are taken from the converted feed.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import kotlinx.coroutines.flow.StateFlow

class FeedProviderImpl(feedV1: StateFlow<RemoteFeed>, private val currentRemoteOs: RemoteOs) : FeedProvider {
  override val feed: StateFlow<FeedV2WithSource> = feedV1.mapState { f ->
    // filter out everything that isn't for the running OS
    val v1WithoutToolboxAndForeignPatches = object : FeedV1 {
      override val feedItems: List<RemoteFeedItem> = f.feedItems.filter { it.`package`.os == currentRemoteOs }
      override val services: List<Service> = f.services
      override val plugins: List<Plugin> = f.plugins
      override val patches: List<RemotePatchItem> = f.patches.filter { it.os == currentRemoteOs }
      override val enterprisePluginHashes: Map<PluginId, List<String>> = f.enterprisePluginHashes
    }

    // keep only the version with the highest build per [majorVersion]/[quality] of each tool
    val v2full = v1WithoutToolboxAndForeignPatches.toV2()
    val tools = v2full.tools.map { tool ->
      val lastPatchVersions = tool.toolVersions.groupBy { it.majorVersion.orMax() to it.quality.orDefault() }
        .map { (_, versions) -> versions.maxBy { it.builds.maxBy { it.number }.number } }
      tool.copy(toolVersions = lastPatchVersions)
    }
    FeedV2WithSource(tools, v2full.services, v2full.plugins, f.source, v2full.enterprisePluginHashes)
  }
}
