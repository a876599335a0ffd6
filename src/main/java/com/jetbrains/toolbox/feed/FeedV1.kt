/*
 * The read-only shape of a v1 feed, which FeedProviderImpl implements to filter it per OS.
 */
package com.jetbrains.toolbox.feed

interface FeedV1 {
  val feedItems: List<RemoteFeedItem>
  val services: List<Service>
  val plugins: List<Plugin>
  val patches: List<RemotePatchItem>
  val enterprisePluginHashes: Map<PluginId, List<String>>
}
