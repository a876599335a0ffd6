/*
 * Immutable value holders grouping a description, home URL and optional extra links with a stable
 * version's name and build.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink

data class AvailableToolDescription(
  val description: String,
  val homeUrl: String,
  val additionalLinks: List<ProductOverviewAdditionalLink>?,
  val stableVersion: StableVersion
) {
  data class StableVersion(val name: String, val latestBuild: BuildNumber)
}
