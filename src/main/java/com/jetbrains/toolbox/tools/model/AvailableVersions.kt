/*
 * Holds a serializable list of versions, each nesting its latest build as a Build value.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class AvailableVersions(val versions: List<Version>) {

  @Serializable
  data class Version(
    val versionName: String,
    val stable: Boolean,
    val whatsNewAvailable: Boolean,
    val latestBuild: Build,
    val qualityName: String
  )

  /**
   * A null released means the build carries no release timestamp.
   */
  @Serializable
  data class Build(
    val id: BuildNumber,
    val released: LocalDateTime?
  )

}
