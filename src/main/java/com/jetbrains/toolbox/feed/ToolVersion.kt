/*
 * Holds one serializable feed entry for a tool version, with its builds and metadata, and orders
 * entries by their highest build number, then by the private order field.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlin.comparisons.compareValuesBy
import kotlinx.serialization.Serializable

@Serializable
data class ToolVersion(
            @Serializable(with = FeedInterningStringSerializer::class)
    val name: String,
    // used for sorting
    private val order: Int,
    val quality: ApplicationQuality,
    val majorVersion: ApplicationMajorVersion,
    val icon: DataUrl?,
    val whatsNew: WhatsNew? = null,
    val licensing: RemoteFeedItemLicensing? = null,
    val builds: List<Build>
):Comparable<ToolVersion>{
  /**
   * An empty builds list yields null, which compareValuesBy ranks below any real build number;
   * equal highest builds fall back to order.
   */
  override fun compareTo(other: ToolVersion):Int=compareValuesBy(this, other , { it.builds.maxByOrNull { build: Build -> build.number }?.number }, ToolVersion::order)
}
