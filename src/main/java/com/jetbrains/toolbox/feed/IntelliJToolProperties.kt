/*
 * Serializable tool settings read from the feed, with text fields interned on decode;
 * directoryPatterns and flavors default to empty, while recentProjectsFilenames and
 * showSingleProject must be present.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJToolProperties(
  val productCode: IntelliJProductCode,
  @Serializable(with = FeedInterningStringSerializer::class)
  val shellScriptName: String?,
  val directoryPatterns: Set<@Serializable(with = FeedInterningStringSerializer::class) String> = emptySet(),
  val recentProjectsFilenames: Set<@Serializable(with = FeedInterningStringSerializer::class) String>,
  private val showSingleProject: Boolean,
  val flavors: Collection<Flavor> = emptyList()
) {

}
