/*
 * Models a feed document for kotlinx.serialization, with the serializers listed above applied
 * file-wide to the feed location, feed item, service, plugin and patch types. Every field has a
 * default, so a missing key decodes to an empty value or null.
 */
@file:UseSerializers(
  SafeFeedLocationSerializer::class,
  SafeRemoteFeedItemSerializer::class,
  SafeServiceSerializer::class,
  SafePluginSerializer::class,
  SafeRemotePatchItemSerializer::class
)

package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("FeedV1SafeJsonKt")

@Serializable
data class FeedV1SafeJson(
  @SerialName("feed_generation_time")
  val feedGenerationTime: String = "",
  
  @SerialName("feeds")
  val includedFeeds: List<FeedLocation?> = emptyList(),
  
  @SerialName("entries")
  val feedItems: List<RemoteFeedItem?> = emptyList(),
  
  val services: List<Service?> = emptyList(),
  
  val plugins: List<Plugin?> = emptyList(),

  val patches: List<RemotePatchItem?> = emptyList(),
  
  val properties: List<FeedV1SafeProperty>? = null,

  val i18n: FeedV1I18n? = null,
  
  @SerialName("plugin_hashes_sha512")
  val enterprisePluginHashes: Map<String, List<String>> = emptyMap()
)
